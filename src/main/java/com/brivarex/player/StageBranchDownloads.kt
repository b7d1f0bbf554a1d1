/*
 * Downloads a branch manifest's tracks through the repository, with tickets and files fetched from
 * the player API, and reports progress into UI state. Each callback first checks that the session
 * and generation are still current, so a superseded run stops touching shared state. Verified
 * tracks are published on the main dispatcher.
 */
package com.brivarex.player

import com.brivarex.player.api.BranchManifest
import com.brivarex.player.api.PlayerApi
import com.brivarex.player.api.SessionResult
import com.brivarex.player.sync.DownloadRepository

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Progress is a fraction: 3 of 12 gives 0.25, and a total of zero reports 1f rather than dividing
 * by zero.
 */
internal suspend fun stageBranchDownloads(repository: DownloadRepository, manifest: BranchManifest, api: PlayerApi, branch: String, container: PlayerContainer, session: SessionResult, generation: Int, previous: BranchManifest?, published: AtomicReference<BranchManifest?>) = repository.stage(manifest = manifest, ticket = { api.downloadTicket(branch, it.id) }, request = { ticket, offset -> api.downloadRequest(ticket, offset) }, progress = { downloaded, total ->
    if (container.current(session, generation)) container.ui.update { it.copy(progress = "$downloaded of $total tracks downloaded", downloadFraction = if (total > 0) downloaded.toFloat() / total else 1f) }
}, available = { verified -> withContext(Dispatchers.Main.immediate) { applyPlayable(container, session, generation, manifest, previous, verified, published) } }, activate = { withContext(Dispatchers.Main.immediate) {
    // The currency check runs on main, then the storage writes move to IO, activating the manifest
    // before saving its restriction.
    if (container.current(session, generation)) withContext(Dispatchers.IO) {
        container.store.activate(session.account.id, manifest)
        container.store.saveRestriction(session.account.id, manifest)
    }
} })
