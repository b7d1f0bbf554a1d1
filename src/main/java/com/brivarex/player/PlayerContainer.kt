/*
 * Holds the app-wide playback state and wires the playback engine to persistence and analytics.
 * The engine reports snapshots through a callback that tags each one with the current account and
 * posts it to a conflated channel. Workers started in init drain those channels in order and write
 * to the store on the IO dispatcher, but only while that account is still signed in. Analytics
 * events reach the store through a separate unbounded channel, and UI state is shared through the
 * MutableStateFlow fields.
 */
package com.brivarex.player

import android.content.Context
import android.os.SystemClock
import com.brivarex.player.analytics.PlaybackEvent
import com.brivarex.player.analytics.PlaybackRecorder
import com.brivarex.player.api.SavedPlayback
import com.brivarex.player.data.PlayerStore
import com.brivarex.player.identity.CredentialStore
import com.brivarex.player.playback.AnnouncementCadence
import com.brivarex.player.playback.PlaybackCoordinator
import com.brivarex.player.playback.TrackProgress
import com.brivarex.player.sound.SoundSettingsStore
import java.io.File
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/** Long-lived container for the playback engine, credentials, store and their background workers. */
class PlayerContainer(private val context: Context) {
    /**
     * SupervisorJob keeps one failing worker from cancelling the others, and Main.immediate runs
     * the account checks on the main thread.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    val sound = SoundSettingsStore(context)
    val crossfadeRunning = MutableStateFlow(false)
    internal val trackProgress = MutableStateFlow<TrackProgress?>(null)
    val credentials = CredentialStore(context)
    val store = PlayerStore(context)
    private val preferences = context.getSharedPreferences("player_settings", Context.MODE_PRIVATE)
    /**
     * Read once at construction, falling back to the default when the key is absent or getString
     * returns null.
     */
    var origin: String = preferences.getString("origin", "https://music.example") ?: "https://music.example"
        private set
    val ui = MutableStateFlow(PlayerUiState())
    // Conflated: only the latest snapshot waits to be persisted.
    private val persist = Channel<Pair<String, SavedPlayback>>(Channel.CONFLATED)
    /**
     * Conflated like persist, so a newer cadence replaces an unsent one whatever its account or
     * branch.
     */
    private val announcementPersist = Channel<Triple<String, String, AnnouncementCadence>>(Channel.CONFLATED)
    private val syncLock = Mutex()
    private val announcementLock = Mutex()
    private var failedAnnouncements = emptySet<String>()
    /**
     * Volatile so readers on other threads see the latest set assigned here.
     */
    @Volatile var announcementHashes = emptySet<String>()
        private set
    var announcementCadence = AnnouncementCadence()
        private set
    private var epoch = 0
    var pinnedFile: File? = null
    var pinnedAnnouncement: File? = null
    private var announcementJob: Job? = null

    private val analyticsLock = Mutex()
    /**
     * Unlimited capacity means the recorder's trySend never fails for lack of room, and events
     * queue until the IO worker stores them.
     */
    private val telemetry = Channel<PlaybackEvent>(Channel.UNLIMITED)
    val recorder = PlaybackRecorder(
        clock = { SystemClock.elapsedRealtime() },
        wallClock = { Instant.now() }
    ) { telemetry.trySend(it) }
    /**
     * Starts empty, so the engine's isValid rejects every track until this set is filled.
     */
    private var validTracks: Set<String> = emptySet()

    private var onReady: () -> Unit = {}
    private var onArtworkReady: () -> Unit = {}

    private var onStop: () -> Unit = {}

    private val engine: PlaybackCoordinator = PlaybackCoordinator(
        isValid = { track -> track.id in validTracks },
        onSaved = { saved ->
            // Tag the snapshot with the account of the current session ("" when there is none);
            // the persist worker drops it if that account is no longer signed in.
            val accountId = ui.value.session?.account?.id.orEmpty()
            persist.trySend(accountId to saved)
        }
    )

    init {
        // A single consumer keeps events stored in the order they were sent.
        scope.launch(Dispatchers.IO) { for (event in telemetry) store.enqueue(event) }
        // One ordered worker performs the playback writes.
        scope.launch {
            // Each write finishes before the next snapshot is taken, so writes never overlap.
            for ((accountId, saved) in persist) {
                // Drop a snapshot from a superseded account.
                if (ui.value.session?.account?.id != accountId) continue
                withContext(Dispatchers.IO) { store.savePlayback(accountId, saved) }
            }
        }
        scope.launch {
            for ((accountId, branchId, cadence) in announcementPersist) {
                // Uses the same account check as the playback worker, so a cadence from a
                // signed-out account is dropped.
                if (ui.value.session?.account?.id != accountId) continue
                withContext(Dispatchers.IO) { store.saveAnnouncementCadence(accountId, branchId, cadence) }
            }
        }
        // Launched after the three workers, so they are already collecting when it runs.
        scope.launch { initialize() }
    }

    fun playbackChanged(playing: Boolean) {
        val s = ui.value.session
        // Passes a null account when there is no session.
        recorder.state(playing, s?.account?.id, credentials.deviceId, engine.state.branchId)
    }

}
