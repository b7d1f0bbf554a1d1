/*
 * Serializable announcement clip record carrying title, byte size, sha256 string and millisecond
 * duration.
 */
package com.brivarex.player.api

import kotlinx.serialization.Serializable

@Serializable
data class AnnouncementClip(
    val id: String,
    val title: String,
    val bytes: Long,
    val sha256: String,
    val durationMs: Long,
)
