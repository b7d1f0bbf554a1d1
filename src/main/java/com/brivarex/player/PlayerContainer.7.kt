/*
 * Runs a branch sync for the current session, one call at a time under a mutex. It fetches the
 * manifest, saves the grant and restriction, reconciles and downloads files, then hands the
 * manifest to the playback engine and the UI state flow, cleans up and fetches artwork. The epoch
 * value is captured at the start, and after each suspending step current(session, generation) must
 * still hold. If it does not, the sync returns true without touching state. The lateinit
 * callbacks, store and engine must be assigned before sync runs.
 */
package com.brivarex.player

import com.brivarex.player.api.ApiException
import com.brivarex.player.api.BranchManifest
import com.brivarex.player.data.PlayerStore
import com.brivarex.player.playback.PlaybackCoordinator
import java.io.File
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class PlayerContainer(
) {
    /**
     * The SupervisorJob keeps a failing launched child, such as uploadAnalytics, from cancelling
     * the scope. Main.immediate keeps the launched work on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    lateinit var store: PlayerStore
        private set
    /**
     * Overlapping sync calls wait here, so only one runs its body at a time. Mutex is not
     * reentrant, so sync must not be called again from inside itself.
     */
    private val syncLock = Mutex()
    /**
     * Stays null until a sync gets past the download step. It then holds the sha256 of every track
     * in that manifest.
     */
    var validTracks: Set<String>? = null
    private lateinit var onReady: () -> Unit
    private lateinit var onArtworkReady: () -> Unit
    private var epoch = 0
    private var pinnedFile: File? = null
    private val ui = MutableStateFlow(PlayerUiState())
    private lateinit var engine: PlaybackCoordinator

    // Refreshes the branch manifest, downloads its music and updates the player state.
    // Returns false only when the sync failed with an error shown to the user.
    suspend fun sync(): Boolean {
        syncLock.withLock {
            // With no session or no branch there is nothing to sync, so the call reports success
            // without changing any UI state.
            val session = ui.value.session ?: return true
            val branchId = engine.state.branchId
            if (branchId.isNullOrEmpty()) return true
            val generation = epoch
            val api = api(session)
            // Clears the previous status and error before the work starts. The syncing flag is
            // reset in the finally block.
            ui.update { it.copy(syncing = true, statusMessage = "", updateProgress = null, syncError = null) }
            var verifiedManifest: BranchManifest? = null
            return try {
                val fetched = withContext(Dispatchers.IO) { api.fetchManifest(branchId) }
                val manifest = fetched.manifest
                // A null manifest counts as success with no change. The finally block still runs
                // and clears syncing.
                if (manifest == null) {
                    return true
                }
                if (!current(session, generation)) return true
                withContext(Dispatchers.IO) {
                    credentials.saveGrant(fetched.grant)
                    store.saveRestriction(session.account.id, manifest)
                }
                // Checked again because the save above suspended, and the session may have changed
                // meanwhile.
                if (current(session, generation)) {
                    engine.setGrant(fetched.grant)
                    engine.setRestriction(manifest)
                    ui.update { it.copy(showSyncError = false) }
                } else {
                    return true
                }
                // From this point the finally block will queue announcements, even if a later step
                // throws.
                verifiedManifest = manifest
                val files = files(session)
                withContext(Dispatchers.IO) { files.reconcile(manifest, this@PlayerContainer, session) }
                // Read before engine.manifest is replaced below, so the download step still
                // receives the previous manifest.
                val previousManifest = engine.manifest
                var failure: Exception? = null
                withContext(Dispatchers.IO) {
                    files.download(manifest, api, branchId, this@PlayerContainer, session, generation, previousManifest) {
                        failure = it
                    }
                }
                if (!current(session, generation)) return true
                validTracks = manifest.tracks.map { it.sha256 }.toSet()
                engine.manifest = manifest
                engine.setRestriction(manifest)
                // Playback is allowed when a playlist is already selected or any allowed playlist
                // exists.
                ui.update {
                    it.copy(
                        stagedManifest = manifest,
                        showSyncError = false,
                        updateProgress = 1f,
                        statusMessage = "All music downloaded",
                        playable = engine.selectedPlaylist() != null || allowedPlaylists().isNotEmpty(),
                    )
                }
                withContext(Dispatchers.IO) { store.saveAnnouncements(branchId, manifest) }
                // Copied to a local so that cleanUp receives a single value of pinnedFile.
                val pinned = pinnedFile
                withContext(Dispatchers.IO) { files.cleanUp(manifest, pinned, this@PlayerContainer, session) }
                // Fires before the artwork download, so readiness does not wait for images.
                onReady()
                scope.launch { uploadAnalytics() }
                withContext(Dispatchers.IO) {
                    files.downloadArtwork(manifest, this@PlayerContainer, session, api, branchId)
                }
                if (current(session, generation)) {
                    // Bumping the revision, for example from 3 to 4, gives observers a changed
                    // value after new artwork arrives.
                    ui.update { it.copy(artworkRevision = it.artworkRevision + 1) }
                    onArtworkReady()
                }
                true
            } catch (error: Exception) {
                if (!current(session, generation)) return true
                // An authorization failure revokes access and returns true, so no error message is
                // shown.
                if (error is ApiException && (error.status == 401 || error.status == 403)) {
                    revoke()
                    return true
                }
                val hasPlaylist = engine.selectedPlaylist() != null || allowedPlaylists().isNotEmpty()
                val offline = error is UnknownHostException ||
                    error is SocketException ||
                    error is SocketTimeoutException
                // When offline with a playlist available, the message is null but showSyncError is
                // still set. Without a playlist, the user is asked to connect.
                val message =
                    if (offline) {
                        if (hasPlaylist) {
                            null
                        } else {
                            "Connect to the internet to download music for this branch."
                        }
                    } else {
                        error.message
                    }
                ui.update {
                    it.copy(
                        syncError = message,
                        showSyncError = true,
                        playable = hasPlaylist,
                    )
                }
                withContext(Dispatchers.IO) {
                    // Records the failure as the exception class name and message, for example
                    // "SocketException: reset".
                    store.noteSyncAttempt(branchId, hasPlaylist, "${error::class.simpleName}: ${error.message}")
                    store.saveLogs(branchId, listOf(LogEvent("error", "sync", error.message, System.currentTimeMillis())))
                }
                // This is the only path that returns false.
                false
            } finally {
                // Only the still-current sync clears syncing and queues announcements for a
                // manifest that reached verification.
                if (current(session, generation)) {
                    verifiedManifest?.let { queueAnnouncements(session, it, true) }
                    ui.update { it.copy(syncing = false) }
                }
            }
        }
    }

}
