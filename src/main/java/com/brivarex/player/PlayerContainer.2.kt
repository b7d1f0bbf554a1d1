/*
 * Keeps the player's shared UI state and connects it to a playback coordinator, state persistence,
 * analytics upload and cache cleanup. Playback values from the coordinator are written into ui
 * first, then queued with the account id for saving. Analytics upload and cache cleanup each hold
 * their own mutex and read the session from ui when they start. Callers can use epoch together
 * with the session token, checked by current, to tell whether their work has gone stale.
 */
package com.brivarex.player

import android.content.Context
import com.brivarex.player.api.PlayerApi
import com.brivarex.player.api.SavedPlayback
import com.brivarex.player.api.SessionResult
import com.brivarex.player.data.PlayerStore
import com.brivarex.player.playback.PlaybackCoordinator
import com.brivarex.player.sync.DownloadRepository
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class PlayerContainer(
    private val context: Context,
    val store: PlayerStore,
    private val scope: CoroutineScope,
    private var origin: String,
) {
    val ui = MutableStateFlow(PlayerUiState())

    private val syncLock = Mutex()

    private val analyticsLock = Mutex()

    /**
     * Conflated, so a newer value replaces one not yet received and only the latest playback state
     * waits to be saved.
     */
    private val persist = Channel<Pair<String, SavedPlayback>>(Channel.CONFLATED)
    var pinnedFile = File(context.filesDir, "player-state.json")
    internal var epoch = 0

    internal var validTracks: Set<String> = emptySet()

    var onStop: () -> Unit = {}

    var onReady: () -> Unit = {}

    var onArtworkReady: () -> Unit = {}

    val engine = PlaybackCoordinator(
        context = context,
        state = ui.map { it.playback },
        persist = { value ->
            ui.update { it.copy(playback = value) }
            val id = ui.value.session?.account?.id
            if (id != null) {
                // Sending to a conflated channel never suspends; nothing is queued while there is
                // no signed-in account.
                persist.trySend(id to value)
            }
        },
        onClose = { stop() },
        hasValidTrack = { it.sha256 in validTracks },
    )

    // Uploads up to 20 batches of pending events while the session stays the same.
    suspend fun uploadAnalytics() {
        // tryLock makes an overlapping call return at once instead of waiting behind a running
        // upload.
        if (!analyticsLock.tryLock()) return
        try {
            val session = ui.value.session ?: return
            val api = api(session)
            repeat(20) {
                val batch = withContext(Dispatchers.IO) {
                    store.pending(session.account.id)
                }
                if (batch.isEmpty()) return

                // Stops if the session was replaced or cleared while the previous batch was
                // uploading.
                if (ui.value.session?.token != session.token) return

                try {
                    withContext(Dispatchers.IO) {
                        uploadEvents(api, batch)
                    }
                } catch (e: Exception) {
                    // Any failed upload ends the whole run; the finally block still releases the
                    // lock.
                    return
                }
            }
        } finally {
            analyticsLock.unlock()
        }
    }

    fun cleanCache() {
        scope.launch {
            syncLock.withLock {
                val session = ui.value.session ?: return@withLock
                // These values are read under syncLock before switching to IO, so the run keeps
                // using them even if they are reassigned later.
                val pinned = pinnedFile
                val manifest = engine.manifest
                withContext(Dispatchers.IO) {
                    removeStaleFiles(session, manifest, pinned)
                }
            }
        }
    }

    /**
     * For example, generation 3 against epoch 4 gives false even when the token still matches.
     */
    internal fun current(session: SessionResult, generation: Int): Boolean =
        generation == epoch && ui.value.session?.token == session.token

    /**
     * The default is read at call time, and the token lambda keeps that session rather than
     * following later changes.
     */
    internal fun api(session: SessionResult? = ui.value.session) = PlayerApi(origin, { session?.token })

    fun files(
        session: SessionResult = checkNotNull(ui.value.session),
    ) = DownloadRepository(
        root = File(context.filesDir, "music/${session.account.organizationId}"),
        client = api(session).client,
    )
}
