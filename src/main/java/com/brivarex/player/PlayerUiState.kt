/*
 * Holds the player screen's whole state as one immutable value. Callers change it by copying, as
 * the upload code does when it sets analyticsNotice inside a flow update.
 */
package com.brivarex.player

import com.brivarex.player.api.BranchManifest
import com.brivarex.player.api.BranchSummary
import com.brivarex.player.api.SavedPlayback
import com.brivarex.player.api.SessionResult

/**
 * Every field has a default, so PlayerUiState() is the state before anything loads: empty strings
 * and lists, null manifest and session, and every flag false.
 */
data class PlayerUiState(
    val analyticsNotice: String = "",
    val initialized: Boolean = false,
    val session: SessionResult? = null,
    val branches: List<BranchSummary> = emptyList(),
    val playback: SavedPlayback = SavedPlayback(),
    val manifest: BranchManifest? = null,
    val loading: Boolean = false,
    val syncing: Boolean = false,
    val progress: String = "",
    val downloadFraction: Float? = null,
    val artworkRevision: Int = 0,
    val error: String? = null,
    val offline: Boolean = false,
    val playing: Boolean = false,
    val trackTitle: String = "",
    val playlistName: String = "",
    val ready: Boolean = false
)
