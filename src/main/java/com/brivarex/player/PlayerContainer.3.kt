/*
 * Restores a saved session into the playback coordinator and keeps player UI state in a
 * MutableStateFlow. initialize loads credentials, restores saved playback, applies cached data for
 * the saved branch, marks the state initialized, then launches sync and branch refresh. loadCached
 * reads the manifest, restriction, grant, verified tracks and cadence on the IO dispatcher. It
 * applies them only if the session generation and the engine's branch are unchanged. Every UI
 * update is a compare-and-set loop, so concurrent copies are retried rather than lost.
 */
package com.brivarex.player

import com.brivarex.player.api.SessionResult
import com.brivarex.player.data.PlayerStore
import com.brivarex.player.playback.AnnouncementCadence
import com.brivarex.player.playback.PlaybackCoordinator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class PlayerContainer(
    private val scope: CoroutineScope,
    val store: PlayerStore,
    private val engine: PlaybackCoordinator,
) {
    /**
     * Captured at the start of loadCached and checked through current to discard stale results.
     */
    private var epoch = 0
    private val ui = MutableStateFlow(PlayerUiState())
    private var announcementCadence: AnnouncementCadence? = null
    /**
     * Hashes of manifest tracks that passed file verification; empty until a branch is applied.
     */
    internal var validTracks: Set<String> = emptySet()

    // Restores the saved session and playback, then starts background sync and branch refresh.
    private suspend fun initialize() {
        val session = withContext(Dispatchers.IO) { credentials.load() }
        // Without a session, only initialized is set, and no sync or refresh is launched.
        if (session == null) {
            while (true) {
                val old = ui.value
                if (ui.compareAndSet(old, old.copy(initialized = true))) break
            }
            return
        }
        val saved = withContext(Dispatchers.IO) { store.playback(session.account.id) }
        while (true) {
            val old = ui.value
            // Initialized stays false while restore and loadCached run, then becomes true.
            if (ui.compareAndSet(old, old.copy(initialized = false, session = session, savedPlayback = saved))) break
        }
        engine.restore(saved)
        saved.branchId?.let { loadCached(session, it) }
        while (true) {
            val old = ui.value
            if (ui.compareAndSet(old, old.copy(initialized = true))) break
        }
        scope.launch { sync() }
        scope.launch { refreshBranches() }
    }

    suspend fun loadCached(session: SessionResult, branch: String) {
        val generation = epoch
        val cached = withContext(Dispatchers.IO) {
            val m = store.activeManifest(session.account.id, branch)
            val restriction = store.restriction(session.account.id, branch)
            val grant = credentials.grant(session.account.id, branch)
            val files = files(session)
            // A null manifest gives an empty set; if only track A of A and B verifies, the set
            // holds just A's sha256.
            val verified = (m?.tracks ?: emptyList()).filter(files::verified).map { it.sha256 }.toSet()
            CachedPlayback(m, restriction, grant, verified, store.announcementCadence(session.account.id, branch))
        }
        val (manifest, restriction, grant, verified, cadence) = cached
        // Ignore results that arrive after the session or selected branch has changed.
        if (!current(session, generation) || engine.state.branchId != branch) return
        validTracks = verified
        engine.setManifest(manifest)
        engine.setRestriction(restriction)
        engine.setGrant(grant)
        announcementCadence = cadence
        (restriction ?: manifest)?.let { queueAnnouncements(session, it, false) }
        while (true) {
            val old = ui.value
            // True when a playlist is selected or at least one allowed playlist exists.
            if (ui.compareAndSet(old, old.copy(branchManifest = manifest, hasCachedMusic = engine.selectedPlaylist() != null || allowedPlaylists().isNotEmpty()))) break
        }
    }
}
