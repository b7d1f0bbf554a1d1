/*
 * Holds the player's UI state flow and playback coordinator and turns screen actions into calls on
 * them: session teardown on revoke or logout, manual or automatic playlist choice, track playback
 * through a started service, and artwork lookups under the current session's file root. Both
 * teardown paths bump epoch and clear the engine's grant and manifest before clearing stored
 * credentials, then replace the UI state with a fresh one that needs authentication.
 * allowedPlaylists combines the engine's manifest, optional restriction, grant and the
 * downloaded-hash set to decide what may be selected.
 */
package com.brivarex.player

import android.content.Context
import android.content.Intent
import com.brivarex.player.api.PlaylistManifest
import com.brivarex.player.api.TrackManifest
import com.brivarex.player.playback.PlaybackCoordinator
import com.brivarex.player.playback.PlaybackMode
import com.brivarex.player.playback.PlaybackService
import com.brivarex.player.schedule.ScheduleResolver
import com.brivarex.player.sync.ArtworkRepository
import java.io.File
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class PlayerContainer(private val context: Context) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others in this scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Incremented on every revoke and logout, so its value changes each time a session is torn
     * down.
     */
    private var epoch = 0
    val ui: MutableStateFlow<PlayerUiState>
    /**
     * Holds sha256 values, not track ids; both isTrackDownloaded and allowedPlaylists match tracks
     * by hash.
     */
    private var validTracks: Set<String> = emptySet()
    var onStop: () -> Unit = {}
    private var onReady: () -> Unit = {}
    val engine: PlaybackCoordinator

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
        ui.update { PlayerUiState(needsAuth = true, error = "Your session or branch access changed. Please log in again.") }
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
            ui.update { it.copy(isLoggingOut = true) }
            withContext(Dispatchers.IO) {
                credentials.clear()
            }
            ui.update { PlayerUiState(needsAuth = true) }
            if (currentSession != null) {
                scope.launch(Dispatchers.IO) {
                    runCatching { oldApi.logout() }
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
}
