package com.brivarex.player.api

import kotlinx.serialization.Serializable

// Playback state saved for resuming later.
@Serializable
data class SavedPlayback(
    val branchId: String? = null,
    val branchName: String = "",
    val mode: String = "ORDERED",
    val manualId: String? = null,
    val manualUntil: String? = null,
    val currentTrackId: String? = null,
    // Whether playback was meant to be playing rather than paused.
    val playingIntent: Boolean = false,
)
