/*
 * Holds one branch's playback setup as a serializable record of playlists, tracks, schedule and
 * availability rules, and optional artwork and announcements.
 */
package com.brivarex.player.api

import kotlinx.serialization.Serializable

/**
 * Decoding fails if any field without a default is missing, while an absent artwork or
 * announcements section becomes null.
 */
@Serializable
data class BranchManifest(
    val branchId: String,
    val revision: Int,
    val timezone: String,
    val defaultPlaylistId: String,
    val playlists: List<PlaylistManifest>,
    val tracks: List<TrackManifest>,
    val schedules: List<PlaylistRule>,
    val availability: List<PlaylistRule>,
    val artwork: ArtworkManifest? = null,
    val announcements: AnnouncementManifest? = null,
)
