package com.brivarex.player.playback

/**
 * Playback progress of the current track.
 */
data class TrackProgress(val elapsedMs: Long, val durationMs: Long)
