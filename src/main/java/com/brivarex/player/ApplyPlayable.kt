/*
 * Builds the playable manifest from verified tracks, stores it only when it differs from the last
 * published one, then hands it to the engine and UI.
 */
package com.brivarex.player

import com.brivarex.player.api.BranchManifest
import com.brivarex.player.api.SessionResult
import com.brivarex.player.sync.playableManifest

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * The currency check runs again after the IO write because the session or generation can change
 * during that suspension; published holds what was last stored, so an unchanged result skips
 * activation.
 */
suspend fun applyPlayable(container: PlayerContainer, session: SessionResult, generation: Int, manifest: BranchManifest, previous: BranchManifest?, verified: Set<String>, published: AtomicReference<BranchManifest?>) { if (!container.current(session, generation)) return; val playable = playableManifest(manifest, previous, verified); if (playable != published.get()) { withContext(Dispatchers.IO) { container.store.activate(session.account.id, playable) }; published.set(playable) }; if (!container.current(session, generation)) return; container.validTracks = verified; container.engine.manifest = playable; container.ui.update { it.copy(manifest = playable, ready = container.engine.selectedPlaylist() != null || container.allowedPlaylists().isNotEmpty()) }; container.onReady() }
