/*
 * Serializable clip list with min and max song counts; absent playlistPools decode as empty.
 */
package com.brivarex.player.api

import kotlinx.serialization.Serializable

@Serializable
data class DjClipManifest(
    val minSongs: Int,
    val maxSongs: Int,
    val clips: List<AnnouncementClip>,
    val playlistPools: List<PlaylistDjPool> = emptyList(),
)
