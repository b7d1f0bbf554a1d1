/*
 * Manages the player's announcement clip cache and server origin for one app context, alongside a
 * playback coordinator and a UI state flow. queueAnnouncements gathers clips from a branch
 * manifest and trims the ready hash set at once. It then downloads clips on a background run, one
 * run at a time, and publishes the hashes whose files check out. announcementFile answers only for
 * hashes in that ready set. Cadence changes go through a conflated channel, and the origin may
 * change only while signed out.
 */
package com.brivarex.player

import android.content.Context
import com.brivarex.player.api.AnnouncementClip
import com.brivarex.player.api.BranchManifest
import com.brivarex.player.api.PlaylistDjPool
import com.brivarex.player.api.PromotionManifest
import com.brivarex.player.api.SessionResult
import com.brivarex.player.api.TrackManifest
import com.brivarex.player.playback.AnnouncementCadence
import com.brivarex.player.playback.PlaybackCoordinator
import com.brivarex.player.sync.DownloadRepository
import java.io.File
import java.net.URI
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PlayerContainer(private val context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    private val engine = PlaybackCoordinator(context)
    /**
     * The SupervisorJob keeps one failed launch from cancelling the others, and Main.immediate
     * keeps state writes on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val ui = MutableStateFlow(PlayerUiState())
    private var origin = preferences.getString("origin", null).orEmpty()
    /**
     * CONFLATED keeps only the newest account, branch and cadence triple, so trySend never
     * suspends and replaces any unread value.
     */
    private val announcementPersist = Channel<Triple<String, String, AnnouncementCadence>>(Channel.CONFLATED)
    private val announcementLock = Mutex()
    private var announcementJob: Job? = null
    private var failedAnnouncements: Set<String> = emptySet()
    @Volatile
    private var announcementHashes: Set<String> = emptySet()
    private var announcementCadence = AnnouncementCadence()
    private var pinnedAnnouncement: File? = null
    /**
     * queueAnnouncements captures this as its generation, and publish drops results once the two
     * differ.
     */
    private var epoch = 0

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
        val accountId = session.account?.id ?: return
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
        val claimedZone = runCatching { ZoneId.of(manifest.timezone) }.getOrNull()
        // DJ clips, playlist pool clips and the clips of promotions that have not ended yet.
        val clips = settings?.dj?.clips.orEmpty() +
            settings?.dj?.playlistPools.orEmpty().flatMap(PlaylistDjPool::clips) +
            settings?.promotions.orEmpty()
                .filter { claimedZone != null && runCatching { now.isBefore(LocalDateTime.parse(it.endsAt).atZone(claimedZone).toInstant()) }.getOrDefault(false) }
                .flatMap(PromotionManifest::clips)
        // A clip shared by the DJ, pool and promotion lists is kept once, by id.
        val tracks = clips.distinctBy(AnnouncementClip::id).map {
            TrackManifest(it.id, it.title, "", it.bytes, it.sha256, it.durationMs)
        }
        val hashes = tracks.map { it.sha256 }.toSet()
        // The intersection drops hashes that left the manifest before any download finishes, and
        // it never adds new ones.
        announcementHashes = announcementHashes.intersect(hashes)
        // This is captured before launch, so the pinned file's clip is not downloaded again.
        val pinned = pinnedAnnouncement
        announcementJob = scope.launch {
            // The mutex lets one pass at a time touch the directory, so this pass waits for an
            // earlier, cancelled one to end.
            announcementLock.withLock {
                // Hands the downloaded hashes back on the main thread unless a newer run took over.
                suspend fun publish(generation: Int, branch: String, ready: Set<String>) {
                    withContext(Dispatchers.Main.immediate) {
                        // The generation, branch and session must all still match what this run
                        // started with.
                        if (generation != epoch || engine.state.branchId != branch || ui.value.session != session) {
                            return@withContext
                        }
                        announcementHashes = ready
                        failedAnnouncements = failedAnnouncements - ready
                    }
                }

                val api = api(session)
                val store = DownloadRepository(
                    announcementDirectory(session, branch),
                    api.client,
                )
                withContext(Dispatchers.IO) {
                    store.cleanExpired()
                    for (clip in tracks) {
                        // Offline runs skip every download but still publish the clips already on
                        // disk.
                        if (!online || pinned?.name == "${clip.sha256}.mp3") continue
                        // One failed clip does not stop the others.
                        runCatching {
                            store.download(clip)
                        }
                    }
                    // A run cancelled during the loop stops here instead of publishing.
                    ensureActive()
                    // Cached files are checked against the expected byte counts, for example hash
                    // to 2048.
                    val ready = store.cachedAnnouncementHashes(tracks.associate { it.sha256 to it.bytes })
                    publish(generation, branch, ready)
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
}
