/*
 * Switches the player between branches and keeps its UI state in step. Both branch paths run the
 * stop callback, bump the epoch, reset announcements and clear the engine's manifest and grant
 * before anything new loads.
 */
package com.brivarex.player

import com.brivarex.player.api.BranchSummary
import com.brivarex.player.playback.PlaybackCoordinator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PlayerContainer(
    private val engine: PlaybackCoordinator,
    private val scope: CoroutineScope,
) {
    private var epoch = 0

    private val ui = MutableStateFlow(PlayerUiState())

    private var validTracks: Set<String> = emptySet()

    private var onStop: () -> Unit = {}

    private suspend fun selectBranch(branch: BranchSummary) {
        // With no session, the method returns before stopping or changing anything.
        val session = ui.value.session ?: return
        onStop()
        epoch++
        resetAnnouncements()
        engine.changeBranch(branch.id, branch.name)
        engine.manifest = null
        engine.grant = null
        // Tracks from the previous branch stop counting as valid.
        validTracks = emptySet()
        ui.update {
            it.copy(
                errorMessage = null,
                currentTrackId = null,
                isOfflinePlayback = false,
                currentTitle = "",
                currentArtist = "",
                isPlaying = false,
            )
        }
        // Cached data for the new branch loads first, then sync runs, in order within this
        // coroutine.
        loadCached(session, branch.id)
        sync()
    }

    fun changeBranchScreen() {
        onStop()
        epoch++
        resetAnnouncements()
        // Unlike selectBranch, this path stops the engine explicitly and passes an empty id and
        // name.
        engine.stop()
        engine.changeBranch("", "")
        engine.manifest = null
        engine.grant = null
        ui.update {
            it.copy(
                errorMessage = null,
                isOfflinePlayback = false,
                isPlaying = false,
            )
        }
        // The method returns before the branch list refresh finishes.
        scope.launch {
            refreshBranches()
        }
    }

    fun requestSync() {
        scope.launch {
            sync()
        }
    }

}
