/*
 * The one Json used for server replies and stored records; it skips fields the app doesn't know.
 */
package com.brivarex.player.api

import kotlinx.serialization.json.Json

val json = Json { ignoreUnknownKeys = true }
