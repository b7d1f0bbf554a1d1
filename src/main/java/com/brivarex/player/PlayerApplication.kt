/*
 * The application: holds the one long-lived PlayerContainer that MainActivity and PlaybackService
 * share.
 */
package com.brivarex.player

import android.app.Application

class PlayerApplication : Application() {
    val container by lazy { PlayerContainer(this) }
}
