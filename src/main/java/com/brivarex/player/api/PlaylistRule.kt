/*
 * Serializable rule tying a playlist to days, a minute range and an all-day flag.
 */
package com.brivarex.player.api

import kotlinx.serialization.Serializable

@Serializable
data class PlaylistRule(
    val playlistId: String,
    val days: List<Int>,
    val startMinute: Int,
    val endMinute: Int,
    val allDay: Boolean,
)
