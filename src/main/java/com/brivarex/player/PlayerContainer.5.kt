/*
 * Coordinates login and branch loading for the player and publishes progress and results through
 * one state flow. Login runs on the main-immediate scope and moves network and storage work to the
 * IO dispatcher. It then bumps the epoch, replaces the UI state with a fresh session, loads
 * branches and auto-selects when there is exactly one. A branch refresh captures the session and
 * epoch before its request and drops the outcome when current(...) rejects them.
 */
package com.brivarex.player

import android.content.Context
import com.brivarex.player.api.ApiException
import com.brivarex.player.api.BranchSummary
import com.brivarex.player.api.SavedPlayback
import com.brivarex.player.api.SessionResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class PlayerContainer(
    val appContext: Context,
    private val database: PlaybackDatabase,
    private val history: PlaybackHistoryStore,
    private val observeOnly: Boolean
) {
    /**
     * A refresh records this value when it starts, so one begun at epoch 3 is checked against 3
     * even after a login raises it to 4.
     */
    private var epoch = 0
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope's other coroutines.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    val ui = MutableStateFlow(PlayerUiState())
    fun login(username: String, password: String, value: String) {
        scope.launch {
            ui.update { it.copy(login = true, loginError = null) }
            try {
                setOrigin(value)
                val session = withContext(Dispatchers.IO) { fetchSession(username, password) }
                withContext(Dispatchers.IO) { storeSession(session) }
                // Invalidates results of requests started for an earlier session.
                epoch++
                ui.update {
                    // Builds a new state instead of copying, so branches and flags from an earlier
                    // session are cleared.
                    PlayerUiState(
                        activating = true,
                        session = session
                    )
                }
                engine.restore(SavedPlayback())
                refreshBranches()
                // Zero or several branches leave the selection to chooseBranch.
                if (ui.value.branches.size == 1) {
                    selectBranch(ui.value.branches.single())
                }
            } catch (error: Exception) {
                ui.update { it.copy(loginError = error.message) }
            } finally {
                // Runs after success and failure alike, so the login flag is always reset.
                ui.update { it.copy(login = false) }
            }
        }
    }
    suspend fun refreshBranches() {
        val session = ui.value.session ?: return
        val generation = epoch
        try {
            val branches = withContext(Dispatchers.IO) { api(session).branches() }
            if (!current(session, generation)) return
            ui.update {
                it.copy(
                    branches = branches,
                    healthRefreshFailed = false
                )
            }
        } catch (error: Exception) {
            if (!current(session, generation)) return
            // Only 401 and 403 lead to revoke; other failures set healthRefreshFailed and keep the
            // existing branches.
            if (error is ApiException && (error.status == 401 || error.status == 403)) {
                revoke()
            } else {
                ui.update {
                    it.copy(
                        healthRefreshFailed = true
                    )
                }
            }
        }
    }
    fun chooseBranch(branch: BranchSummary) {
        scope.launch { selectBranch(branch) }
    }
}
