/*
 * Downloads branch, track and playlist artwork into an artwork folder under the download root,
 * then runs collection over all known manifests.
 */
package com.brivarex.player

import com.brivarex.player.api.BranchManifest
import com.brivarex.player.api.PlayerApi
import com.brivarex.player.api.SessionResult
import com.brivarex.player.sync.ArtworkRepository
import com.brivarex.player.sync.DownloadRepository

import java.io.File

/**
 * Collection receives the tracks, playlists and manifests of every cached manifest plus the new
 * one, so it sees everything any of them still references.
 */
suspend fun syncArtwork(container: PlayerContainer, repo: DownloadRepository, manifest: BranchManifest, session: SessionResult, api: PlayerApi, branch: String) { val art = ArtworkRepository(File(repo.root, "artwork")); art.syncBranch(manifest) { api.branchArtwork(it) }; art.sync(manifest.tracks) { api.artwork(branch, it) }; art.syncPlaylists(manifest.playlists) { api.playlistArtwork(branch, it) }; val cached = container.store.cachedManifests(session.account.id); art.collect(cached.flatMap { it.tracks } + manifest.tracks, cached.flatMap { it.playlists } + manifest.playlists, cached + manifest) }
