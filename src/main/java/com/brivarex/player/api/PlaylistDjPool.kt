/*
 * Serializable pairing of a playlist id with its announcement clips.
 */
package com.brivarex.player.api

import kotlinx.serialization.Serializable

@Serializable
data class PlaylistDjPool(val playlistId: String, val clips: List<AnnouncementClip>)
