/*
 * Subclasses AndroidX FileProvider unchanged, giving a separate provider class.
 */
package com.brivarex.player.update

import androidx.core.content.FileProvider

class UpdateFileProvider : FileProvider()
