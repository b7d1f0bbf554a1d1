/*
 * Serializable record of one played span; its times hold Instant strings written by
 * PlaybackRecorder.
 */
package com.brivarex.player.analytics

import kotlinx.serialization.Serializable

@Serializable
data class PlaybackEvent(
    val id: String,
    val accountId: String,
    val deviceId: String,
    val branchId: String,
    val startedAt: String,
    val endedAt: String,
)
