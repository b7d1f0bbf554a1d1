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
import android.content.Intent
import android.os.SystemClock
import com.brivarex.player.analytics.PlaybackEvent
import com.brivarex.player.analytics.PlaybackRecorder
import com.brivarex.player.api.AnnouncementClip
import com.brivarex.player.api.ApiException
import com.brivarex.player.api.BranchManifest
import com.brivarex.player.api.BranchSummary
import com.brivarex.player.api.OfflineGrant
import com.brivarex.player.api.PlayerApi
import com.brivarex.player.api.PlaylistDjPool
import com.brivarex.player.api.PlaylistManifest
import com.brivarex.player.api.PromotionManifest
import com.brivarex.player.api.SavedPlayback
import com.brivarex.player.api.SessionResult
import com.brivarex.player.api.TrackManifest
import com.brivarex.player.data.LogEvent
import com.brivarex.player.data.PlayerStore
import com.brivarex.player.identity.CredentialStore
import com.brivarex.player.playback.AnnouncementCadence
import com.brivarex.player.playback.PlaybackCoordinator
import com.brivarex.player.playback.PlaybackMode
import com.brivarex.player.playback.PlaybackService
import com.brivarex.player.playback.TrackProgress
import com.brivarex.player.playback.zoneId
import com.brivarex.player.schedule.ScheduleResolver
import com.brivarex.player.sound.SoundSettingsStore
import com.brivarex.player.sync.ArtworkRepository
import com.brivarex.player.sync.DownloadRepository
import java.io.File
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.UnknownHostException
import java.time.Instant
import java.time.LocalDateTime
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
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
    internal var failedAnnouncements = emptySet<String>()
    /**
     * Volatile so readers on other threads see the latest set assigned here.
     */
    @Volatile var announcementHashes = emptySet<String>()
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
        elapsed = { SystemClock.elapsedRealtime() },
        now = { Instant.now() }
    ) { telemetry.trySend(it) }
    /**
     * Starts empty, so the engine's ready check rejects every track until this set is filled.
     */
    internal var validTracks: Set<String> = emptySet()

    var onStop: () -> Unit = {}

    var onReady: () -> Unit = {}

    var onArtworkReady: () -> Unit = {}

    val engine = PlaybackCoordinator(
        ready = { it.sha256 in validTracks },
        save = { value ->
            ui.update { it.copy(playback = value) }
            val id = ui.value.session?.account?.id
            if (id != null) {
                // Sending to a conflated channel never suspends; nothing is queued while there is
                // no signed-in account.
                persist.trySend(id to value)
            }
        },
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
                withContext(Dispatchers.IO) { SavePlayback(this@PlayerContainer, accountId, saved)() }
            }
        }
        scope.launch {
            for ((accountId, branchId, cadence) in announcementPersist) {
                // Uses the same account check as the playback worker, so a cadence from a
                // signed-out account is dropped.
                if (ui.value.session?.account?.id != accountId) continue
                withContext(Dispatchers.IO) { SaveCadence(this@PlayerContainer, accountId, branchId, cadence)() }
            }
        }
        // Launched after the three workers, so they are already collecting when it runs.
        scope.launch { initialize() }
    }

    fun playbackChanged(playing: Boolean) {
        // Passes a null account when there is no session.
        recorder.state(playing, ui.value.session?.account?.id, credentials.deviceId, engine.state.branchId)
    }

    /*
     * Keeps the player's shared UI state and connects it to a playback coordinator, state persistence,
     * analytics upload and cache cleanup. Playback values from the coordinator are written into ui
     * first, then queued with the account id for saving. Analytics upload and cache cleanup each hold
     * their own mutex and read the session from ui when they start. Callers can use epoch together
     * with the session token, checked by current, to tell whether their work has gone stale.
     */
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
                        uploadPlaybackEvents(api, batch, this@PlayerContainer)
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
                    CleanCacheCollect(this@PlayerContainer, session, manifest, pinned)()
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

    /*
     * Restores a saved session into the playback coordinator and keeps player UI state in a
     * MutableStateFlow. initialize loads credentials, restores saved playback, applies cached data for
     * the saved branch, marks the state initialized, then launches sync and branch refresh. loadCached
     * reads the manifest, restriction, grant, verified tracks and cadence on the IO dispatcher. It
     * applies them only if the session generation and the engine's branch are unchanged. Every UI
     * update is a compare-and-set loop, so concurrent copies are retried rather than lost.
     */
    // Restores the saved session and playback, then starts background sync and branch refresh.
    private suspend fun initialize() {
        val session = withContext(Dispatchers.IO) { credentials.load() }
        // Without a session, only initialized is set, and no sync or refresh is launched.
        if (session == null) {
            ui.update { it.copy(initialized = true) }
            return
        }
        val saved = withContext(Dispatchers.IO) { store.playback(session.account.id) }
        // Initialized stays false while restore and loadCached run, then becomes true.
        ui.update { it.copy(initialized = false, session = session, playback = saved) }
        engine.restore(saved)
        saved.branchId?.let { loadCached(session, it) }
        ui.update { it.copy(initialized = true) }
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
        engine.manifest = manifest
        engine.restriction = restriction
        engine.grant = grant
        announcementCadence = cadence
        (restriction ?: manifest)?.let { queueAnnouncements(session, it, false) }
        // True when a playlist is selected or at least one allowed playlist exists.
        ui.update { it.copy(manifest = manifest, ready = engine.selectedPlaylist() != null || allowedPlaylists().isNotEmpty()) }
    }

    /*
     * Manages the player's announcement clip cache and server origin for one app context, alongside a
     * playback coordinator and a UI state flow. queueAnnouncements gathers clips from a branch
     * manifest and trims the ready hash set at once. It then downloads clips on a background run, one
     * run at a time, and publishes the hashes whose files check out. announcementFile answers only for
     * hashes in that ready set. Cadence changes go through a conflated channel, and the origin may
     * change only while signed out.
     */
    private fun announcementDirectory(session: SessionResult, branch: String): File =
        File(context.filesDir, "announcements/${session.account.organizationId}/$branch")

    fun announcementFile(clip: AnnouncementClip): File? {
        val session = ui.value.session ?: return null
        val branch = engine.state.branchId ?: return null
        // A hash missing from the ready set gives null even if its file exists, and a file whose
        // size differs from clip.bytes is rejected too.
        if (clip.sha256 !in announcementHashes) return null
        return File(announcementDirectory(session, branch), "${clip.sha256}.mp3")
            .takeIf { it.isFile && it.length() == clip.bytes }
    }

    fun saveAnnouncementCadence(value: AnnouncementCadence) {
        val session = ui.value.session ?: return
        val accountId = session.account.id
        // A null branch id and an empty one are treated alike, and both skip the save.
        val branch = engine.state.branchId.orEmpty().takeIf(String::isNotEmpty) ?: return
        announcementCadence = value
        announcementPersist.trySend(Triple(accountId, branch, value))
    }

    fun markAnnouncementUnavailable(clip: AnnouncementClip) {
        // A later publish that lists this hash as ready removes it from the failures again.
        failedAnnouncements = failedAnnouncements + clip.sha256
        announcementHashes = announcementHashes - clip.sha256
    }

    private fun queueAnnouncements(session: SessionResult, manifest: BranchManifest, online: Boolean) {
        announcementJob?.cancel()
        val branch = manifest.branchId
        val generation = epoch
        val settings = manifest.announcements
        // Only an online run clears earlier failures, because offline runs download nothing.
        if (online) failedAnnouncements = emptySet()
        val now = Instant.now()
        // An unparseable timezone gives null, which drops every promotion instead of guessing a
        // zone; a promotion whose endsAt cannot be parsed also counts as ended.
        val zone = zoneId(manifest.timezone)
        // DJ clips, playlist pool clips and the clips of promotions that have not ended yet.
        val clips = settings?.dj?.clips.orEmpty() +
            settings?.dj?.playlistPools.orEmpty().flatMap(PlaylistDjPool::clips) +
            settings?.promotions.orEmpty()
                .filter { zone != null && runCatching { now.isBefore(LocalDateTime.parse(it.endsAt).atZone(zone).toInstant()) }.getOrDefault(false) }
                .flatMap(PromotionManifest::clips)
        // A clip shared by the DJ, pool and promotion lists is kept once, by id.
        val tracks = clips.distinctBy(AnnouncementClip::id).map {
            TrackManifest(it.id, it.title, "", it.bytes, it.sha256, it.durationMs)
        }
        val hashes = tracks.map { it.sha256 }.toSet()
        // The intersection drops hashes that left the manifest before any download finishes, and
        // it never adds new ones.
        announcementHashes = announcementHashes.intersect(hashes)
        // This is captured before launch, so the playing clip's file is kept by the collection.
        val pinned = pinnedAnnouncement
        announcementJob = scope.launch {
            // The mutex lets one pass at a time touch the directory, so this pass waits for an
            // earlier, cancelled one to end.
            announcementLock.withLock {
                val api = api(session)
                val repository = DownloadRepository(
                    announcementDirectory(session, branch),
                    api.client,
                )
                withContext(Dispatchers.IO) {
                    // Offline runs skip every download but still publish the clips already on
                    // disk; one failed clip does not stop the others.
                    queueAnnouncements(online, repository, tracks, pinned, api, branch, this@PlayerContainer, session, generation)
                }
            }
        }
    }

    suspend fun awaitAnnouncementDownloads() {
        // This returns at once if nothing was queued.
        announcementJob?.join()
    }

    private fun resetAnnouncements() {
        announcementJob?.cancel()
        announcementHashes = emptySet()
        failedAnnouncements = emptySet()
        announcementCadence = AnnouncementCadence()
    }

    fun setOrigin(value: String) {
        // Spaces and trailing slashes are stripped, so an origin entered with a final slash still
        // has an empty path.
        val candidate = value.trim().trimEnd('/')
        val parsed = runCatching { URI(candidate) }.getOrNull()
        // Only the scheme, host and an optional port may remain.
        require(
            parsed?.host != null && parsed.userInfo == null && parsed.query == null &&
                parsed.fragment == null && parsed.path.isNullOrEmpty()
        ) { "Use a server origin such as https://music.example.com" }
        // Plain http passes only in debug builds.
        require(parsed?.scheme == "https" || (BuildConfig.DEBUG && parsed?.scheme == "http")) {
            "Production servers require HTTPS"
        }
        require(ui.value.session == null) { "Sign out before changing servers" }
        origin = candidate
        // apply writes to disk asynchronously.
        preferences.edit().putString("origin", origin).apply()
    }

    /*
     * Coordinates login and branch loading for the player and publishes progress and results through
     * one state flow. Login runs on the main-immediate scope and moves network and storage work to the
     * IO dispatcher. It then bumps the epoch, replaces the UI state with a fresh session, loads
     * branches and auto-selects when there is exactly one. A branch refresh captures the session and
     * epoch before its request and drops the outcome when current(...) rejects them.
     */
    fun login(username: String, password: String, origin: String) {
        scope.launch {
            ui.update { it.copy(loading = true, error = null) }
            try {
                setOrigin(origin)
                val session = withContext(Dispatchers.IO) { Login(this@PlayerContainer, username, password)() }
                withContext(Dispatchers.IO) { SaveSession(this@PlayerContainer, session)() }
                // Invalidates results of requests started for an earlier session.
                epoch++
                ui.update {
                    // Builds a new state instead of copying, so branches and flags from an earlier
                    // session are cleared.
                    PlayerUiState(
                        initialized = true,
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
                ui.update { it.copy(error = error.message) }
            } finally {
                // Runs after success and failure alike, so the login flag is always reset.
                ui.update { it.copy(loading = false) }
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
                    offline = false
                )
            }
        } catch (error: Exception) {
            if (!current(session, generation)) return
            // Only 401 and 403 lead to revoke; other failures set offline and keep the existing
            // branches.
            if (error is ApiException && (error.status == 401 || error.status == 403)) {
                revoke()
            } else {
                ui.update {
                    it.copy(
                        offline = true
                    )
                }
            }
        }
    }
    fun chooseBranch(branch: BranchSummary) {
        scope.launch { selectBranch(branch) }
    }

    /*
     * Switches the player between branches and keeps its UI state in step. Both branch paths run the
     * stop callback, bump the epoch, reset announcements and clear the engine's manifest and grant
     * before anything new loads.
     */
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
                error = null,
                offline = false,
                trackTitle = "",
                playing = false,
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
                error = null,
                offline = false,
                playing = false,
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


    /*
     * Runs a branch sync for the current session, one call at a time under a mutex. It fetches the
     * manifest, saves the grant and restriction, reconciles and downloads files, then hands the
     * manifest to the playback engine and the UI state flow, cleans up and fetches artwork. The epoch
     * value is captured at the start, and after each suspending step current(session, generation) must
     * still hold. If it does not, the sync returns true without touching state.
     */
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
            ui.update { it.copy(syncing = true, progress = "", downloadFraction = null, error = null) }
            var verifiedManifest: BranchManifest? = null
            return try {
                val fetched = withContext(Dispatchers.IO) { fetchBranchManifest(api, branchId) }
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
                    engine.grant = fetched.grant
                    engine.restriction = manifest
                    ui.update { it.copy(offline = false) }
                } else {
                    return true
                }
                // From this point the finally block will queue announcements, even if a later step
                // throws.
                verifiedManifest = manifest
                val files = files(session)
                withContext(Dispatchers.IO) { collectDownloads(this@PlayerContainer, files, manifest, session) }
                // Read before engine.manifest is replaced below, so the download step still
                // receives the previous manifest.
                val previousManifest = engine.manifest
                // Holds the last manifest stored as active, so an unchanged playable part is not
                // stored again.
                val published = AtomicReference(previousManifest)
                withContext(Dispatchers.IO) {
                    stageBranchDownloads(files, manifest, api, branchId, this@PlayerContainer, session, generation, previousManifest, published)
                }
                if (!current(session, generation)) return true
                validTracks = manifest.tracks.map { it.sha256 }.toSet()
                engine.manifest = manifest
                engine.restriction = manifest
                // Playback is allowed when a playlist is already selected or any allowed playlist
                // exists.
                ui.update {
                    it.copy(
                        manifest = manifest,
                        offline = false,
                        downloadFraction = 1f,
                        progress = "All music downloaded",
                        ready = engine.selectedPlaylist() != null || allowedPlaylists().isNotEmpty(),
                    )
                }
                withContext(Dispatchers.IO) { reportBranchStatus(api, this@PlayerContainer, branchId, manifest) }
                // Copied to a local so that the collection receives a single value of pinnedFile.
                val pinned = pinnedFile
                withContext(Dispatchers.IO) { collectCachedDownloads(files, manifest, pinned, this@PlayerContainer, session) }
                // Fires before the artwork download, so readiness does not wait for images.
                onReady()
                scope.launch { uploadAnalytics() }
                withContext(Dispatchers.IO) {
                    syncArtwork(this@PlayerContainer, files, manifest, session, api, branchId)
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
                // When offline with a playlist available, the message is null but offline is still
                // set. Without a playlist, the user is asked to connect.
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
                        error = message,
                        offline = offline,
                        ready = hasPlaylist,
                    )
                }
                withContext(Dispatchers.IO) {
                    // Reports the failure with its message, for example "reset".
                    reportSyncStatus(api, this@PlayerContainer, branchId, hasPlaylist, error)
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


    /*
     * Holds the player's UI state flow and playback coordinator and turns screen actions into calls on
     * them: session teardown on revoke or logout, manual or automatic playlist choice, track playback
     * through a started service, and artwork lookups under the current session's file root. Both
     * teardown paths bump epoch and clear the engine's grant and manifest before clearing stored
     * credentials, then replace the UI state with a fresh one that needs authentication.
     * allowedPlaylists combines the engine's manifest, optional restriction, grant and the
     * downloaded-hash set to decide what may be selected.
     */
    /**
     * Session and branch id are read before the engine is stopped and cleared, so the grant
     * invalidation still has them; it runs only when both exist, while the credential clear always
     * runs.
     */
    suspend fun revoke() {
        onStop()
        epoch++
        resetAnnouncements()
        val currentSession = ui.value.session
        val branchId = engine.state.branchId
        engine.stop()
        engine.grant = null; engine.manifest = null
        if (currentSession != null && branchId != null) {
            withContext(Dispatchers.IO) {
                credentials.invalidateGrant(currentSession.account.id, branchId)
            }
        }
        withContext(Dispatchers.IO) {
            credentials.clear()
        }
        ui.update { PlayerUiState(initialized = true, error = "Your session or branch access changed. Please log in again.") }
    }

    /**
     * Returns at once and does the work in scope. The old API is built before the state reset
     * removes the session, and the remote logout runs afterwards in its own IO job with failures
     * swallowed, so the local reset never waits on the network.
     */
    fun logout() {
        scope.launch {
            onStop()
            epoch++
            resetAnnouncements()
            val currentSession = ui.value.session
            val oldApi = api(currentSession)
            engine.stop()
            engine.manifest = null
            engine.grant = null
            withContext(Dispatchers.IO) {
                ClearAccount(this@PlayerContainer, currentSession)()
            }
            ui.update { PlayerUiState(initialized = true) }
            if (currentSession != null) {
                scope.launch(Dispatchers.IO) {
                    LogoutRemote(oldApi)()
                }
            }
        }
    }

    /**
     * Playback is handed to PlaybackService through a PLAY_TRACK intent rather than called on the
     * engine here.
     */
    fun playTrack(playlistId: String, trackId: String) {
        context.startService(
            Intent(context, PlaybackService::class.java)
                .setAction("PLAY_TRACK")
                .putExtra("playlistId", playlistId)
                .putExtra("trackId", trackId)
        )
    }

    /**
     * A rejected selection only sets an error and skips onReady; the engine's answer is returned
     * unchanged.
     */
    fun manual(id: String): Boolean {
        val selected = engine.requestManual(id)
        if (!selected) ui.update { it.copy(error = "This playlist is not downloaded or not allowed now") }
        else onReady()
        return selected
    }
    fun automatic() { engine.returnToAutomatic(); onReady() }
    fun mode(mode: PlaybackMode) { engine.setMode(mode) }
    fun branchArtworkFile(): File? {
        val currentSession = ui.value.session ?: return null
        val manifest = ui.value.manifest ?: return null
        return ArtworkRepository(File(files(currentSession).root, "artwork")).branchFile(manifest)
    }

    fun artworkFile(track: TrackManifest?): File? {
        val currentSession = ui.value.session ?: return null
        return track?.let { ArtworkRepository(File(files(currentSession).root, "artwork")).file(it) }
    }

    /**
     * The playlist image wins; when the playlist is null or has no file, the fallback track's
     * artwork is used, and nothing is returned without a session.
     */
    fun playlistArtworkFile(playlist: PlaylistManifest?, fallback: TrackManifest? = null): File? {
        val currentSession = ui.value.session ?: return null
        val repository = ArtworkRepository(File(files(currentSession).root, "artwork"))
        playlist?.let { repository.playlistFile(it)?.let { file -> return file } }
        return fallback?.let { repository.file(it) }
    }

    fun playingArtworkFile(playlist: PlaylistManifest?, track: TrackManifest?): File? {
        val currentSession = ui.value.session ?: return null
        return ArtworkRepository(File(files(currentSession).root, "artwork")).playingFile(track, playlist)
    }

    fun isTrackDownloaded(track: TrackManifest): Boolean =
        track.sha256 in validTracks

    /**
     * Schedules come from the restriction when one is set, otherwise from the branch manifest. Any
     * missing input, a branch mismatch or a grant at or past expiresAt yields an empty list.
     * Example: a playlist with tracks a and b passes only if both ids are in its schedule entry
     * and both hashes are downloaded.
     */
    fun allowedPlaylists(): List<PlaylistManifest> {
        val manifest = engine.restriction ?: engine.manifest ?: return emptyList()
        val branchManifest = engine.manifest ?: return emptyList()
        val grant = engine.grant ?: return emptyList()
        val now = Instant.now()
        if (branchManifest.branchId != engine.state.branchId || grant.branchId != engine.state.branchId || !now.isBefore(Instant.parse(grant.expiresAt))) return emptyList()
        val tracks = branchManifest.tracks.associateBy { it.id }
        val schedules = manifest.playlists.associateBy { it.id }
        // A playlist is allowed when it has tracks, is scheduled now and every track
        // is part of the policy playlist and downloaded.
        return branchManifest.playlists.filter { playlist ->
            playlist.trackIds.isNotEmpty() &&
                ScheduleResolver.allowed(manifest, playlist.id, now) &&
                playlist.trackIds.all { id ->
                    id in (schedules[playlist.id]?.trackIds ?: emptyList()) &&
                        tracks[id]?.sha256?.let(validTracks::contains) == true
                }
        }
    }
    /**
     * Clears only the error and leaves the rest of the state as it is.
     */
    fun dismissError() { ui.update { it.copy(error = null) } }

    /*
     * Bundles an installation, an auth session and a playback engine as read-only properties fixed at
     * construction, and nests a private immutable record describing cached playback state.
     */
    /**
     * CachedPlayback is a data class, so two records compare equal when all five fields match, and the
     * verified keys compare as a set, ignoring order.
     */
    /**
     * Cached playback state: the branch manifest, its restriction manifest, an optional
     * offline grant, the verified keys and the announcement cadence.
     */
    private data class CachedPlayback(
        val manifest: BranchManifest?,
        val restriction: BranchManifest?,
        val grant: OfflineGrant?,
        val verified: Set<String>,
        val cadence: AnnouncementCadence
    )
}
