/*
 * The part of a branch manifest that can play now, while its downloads are still running.
 */
package com.brivarex.player.sync

import com.brivarex.player.api.BranchManifest

/**
 * Keeps the new manifest's tracks whose sha256 is verified and the playlists whose tracks are all
 * among them. A playlist whose new version is not complete yet keeps its version from previous
 * when every track of that version is verified.
 */
fun playableManifest(manifest: BranchManifest, previous: BranchManifest?, verified: Set<String>): BranchManifest {
    val tracks = manifest.tracks.filter { it.sha256 in verified }
    val ready = tracks.map { it.id }.toSet()
    val kept = previous?.tracks.orEmpty().filter { it.sha256 in verified && it.id !in ready }
    val playlists = manifest.playlists.mapNotNull { playlist ->
        playlist.takeIf { it.trackIds.all(ready::contains) }
            ?: previous?.playlists?.firstOrNull { it.id == playlist.id }?.takeIf { old ->
                old.trackIds.all { id -> previous.tracks.any { it.id == id && it.sha256 in verified } }
            }
    }
    return manifest.copy(playlists = playlists, tracks = tracks + kept)
}
