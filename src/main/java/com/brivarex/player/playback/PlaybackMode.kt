package com.brivarex.player.playback

/**
 * Playback operating modes for playlist sequence ordering.
 */
enum class PlaybackMode { ORDERED, SHUFFLE }
