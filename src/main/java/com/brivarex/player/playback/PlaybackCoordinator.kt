/*
 * Decides which playlist a branch player should use, keeps the track queue for it and persists
 * every state change. Each entry point first checks that the loaded manifest matches the saved
 * branch and that the offline grant is valid. It then asks ScheduleResolver which playlist is
 * allowed and checks that every track in it is permitted and ready. The queue (playlistId,
 * sourceIds, sequenceMode, sequence, position) is rebuilt whenever the selected playlist, its
 * track list or the mode no longer matches. preparedCycle holds the order for the next pass, so
 * peekNext and next agree.
 */
package com.brivarex.player.playback

import com.brivarex.player.api.BranchManifest
import com.brivarex.player.api.OfflineGrant
import com.brivarex.player.api.PlaylistManifest
import com.brivarex.player.api.SavedPlayback
import com.brivarex.player.api.TrackManifest
import com.brivarex.player.schedule.ScheduleResolver
import java.time.Instant

/**
 * Manages the playback state, track queue, authorisation and branch-scoped restrictions.
 */
class PlaybackCoordinator(
    private val now: () -> Instant = { Instant.now() },
    private val ready: (TrackManifest) -> Boolean,
    private val save: (SavedPlayback) -> Unit = {}
) {
    // Only update, restore and the constructor change this, so every change except restore also
    // reaches save.
    var state = SavedPlayback()
        private set

    val currentPlaylistId: String?
        get() = playlistId

    // Internal mutation helper that persists state changes
    private fun update(value: SavedPlayback) {
        state = value
        save(value)
    }

    // Replaces state without calling save and drops the queue, so the next call to next rebuilds
    // it.
    fun restore(value: SavedPlayback) { state = value; playlistId = null; sequence = emptyList(); preparedCycle = null; position = 0 }
    var manifest: BranchManifest? = null; var restriction: BranchManifest? = null; var grant: OfflineGrant? = null

    private var playlistId: String? = null; private var sequence: List<String> = emptyList(); private var position = 0
    // Track order for the next pass through the playlist. peekNext fills it and next uses it up.
    private var preparedCycle: List<String>? = null
    // Last track handed out. ordered avoids putting it first in a fresh shuffle.
    private var previousTrack: String? = null
    // Copy of the playlist's track ids when the queue was built. A difference means the manifest
    // changed and the queue is stale.
    private var sourceIds: List<String> = emptyList()
    private var sequenceMode = PlaybackMode.ORDERED.name
    // A restriction manifest, when set, overrides the main manifest for allow-lists, schedule and
    // default playlist.
    private fun policy() = restriction ?: manifest

    // False when there is no grant, when its branch differs from the saved branch, or when at is
    // at or after expiresAt.
    private fun authorized(at: Instant) = grant?.let { it.branchId == state.branchId && at.isBefore(Instant.parse(it.expiresAt)) } == true

    // An empty playlist is never playable. Every track must appear in the policy playlist of the
    // same id and be ready in the main manifest.
    private fun playable(playlistId: String): Boolean {
        val branch = manifest ?: return false
        val playlist = branch.playlists.firstOrNull { it.id == playlistId } ?: return false
        val allowed = policy()?.playlists?.firstOrNull { it.id == playlistId }?.trackIds ?: return false
        if (playlist.trackIds.isEmpty()) return false
        return playlist.trackIds.all { trackId -> trackId in allowed && branch.tracks.firstOrNull { it.id == trackId }?.let(ready) == true }
    }

    // Switches to a manually chosen playlist if it is authorized, allowed by the schedule and playable
    fun requestManual(id: String): Boolean {
        val branch = policy() ?: return false
        val time = now()
        // The branch, the grant, the schedule and playability must all pass, and a failure leaves
        // state untouched. manualUntil is saved from the schedule's end of the allowed window.
        val result = manifest?.branchId == state.branchId && authorized(time) && ScheduleResolver.allowed(branch, id, time) && playable(id)
        if (result) update(state.copy(manualId = id, manualUntil = ScheduleResolver.allowedUntil(branch, id, time)?.toString()))
        return result
    }

    fun requestTrack(id: String, trackId: String): TrackManifest? {
        val branch = manifest ?: return null
        val allowedBranch = policy() ?: return null
        val time = now()
        val playlist = branch.playlists.firstOrNull { it.id == id } ?: return null
        // The branch must match, the grant must be valid, the schedule must allow the playlist, it
        // must be playable and it must contain trackId.
        if (branch.branchId != state.branchId || !authorized(time) || !ScheduleResolver.allowed(allowedBranch, id, time) || !playable(id) || trackId !in playlist.trackIds) return null
        if (allowedBranch.playlists.firstOrNull { it.id == id }?.trackIds?.contains(trackId) != true) return null
        val track = branch.tracks.firstOrNull { it.id == trackId && ready(it) } ?: return null
        // When the playlist is not already selected, it is switched to as a manual choice, and the
        // call fails if that switch is refused.
        if (selectedPlaylist(time) != id && !requestManual(id)) return null
        preparedCycle = null; playlistId = id; sourceIds = playlist.trackIds.toList(); sequenceMode = state.mode
        // In shuffle the chosen track leads and the others follow shuffled.
        sequence = if (state.mode == PlaybackMode.SHUFFLE.name) listOf(trackId) + (playlist.trackIds - trackId).shuffled() else playlist.trackIds.toList()
        // Position points past the chosen track, so next continues from it. In shuffle it is
        // always 1.
        position = sequence.indexOf(trackId) + 1; previousTrack = trackId; update(state.copy(currentTrackId = trackId, playingIntent = true))
        return track
    }

    fun returnToAutomatic() = update(state.copy(manualId = null, manualUntil = null))
    fun setMode(mode: PlaybackMode) { preparedCycle = null; update(state.copy(mode = mode.name)) }

    fun selectedPlaylist(at: Instant = now()): String? {
        val branch = manifest ?: return null
        val policyBranch = policy() ?: return null
        if (branch.branchId != state.branchId || !authorized(at)) return null
        val manual = state.manualId
        // A manual choice that has reached manualUntil or is no longer allowed is cleared and
        // persisted. This read therefore has a side effect.
        if (manual != null && (state.manualUntil?.let { !at.isBefore(Instant.parse(it)) } == true || !ScheduleResolver.allowed(policyBranch, manual, at))) returnToAutomatic()
        val requested = state.manualId ?: ScheduleResolver.automatic(policyBranch, at)
        // Falls back to the default playlist when the requested one is not playable, and returns
        // null if neither is.
        return requested?.takeIf(::playable) ?: policyBranch.defaultPlaylistId?.takeIf(::playable)
    }

    fun canCrossfade(loaded: String, end: Instant): Boolean {
        val branch = policy() ?: return false
        val start = now()
        // The grant must cover both now and the crossfade end, and the loaded playlist must be the
        // one currently sequenced.
        if (!authorized(start) || !authorized(end) || playlistId != loaded || manifest?.branchId != state.branchId || !playable(loaded)) return false
        // Disable crossfade if the manual intervention expires or schedule target changes mid-cycle
        return selectedCrossfadePlaylist(branch, start) == loaded && selectedCrossfadePlaylist(branch, end) == loaded
    }

    private fun selectedCrossfadePlaylist(policy: BranchManifest, at: Instant): String? {
        // Performs the same expiry tests as selectedPlaylist without clearing state, so it can
        // evaluate a future instant.
        val manual = state.manualId?.takeUnless { state.manualUntil?.let { at.isBefore(Instant.parse(it)) } == false || !ScheduleResolver.allowed(policy, it, at) }
        val requested = manual ?: ScheduleResolver.automatic(policy, at)
        return requested?.takeIf(::playable) ?: policy.defaultPlaylistId?.takeIf(::playable)
    }

    // Steps back one track in the current sequence, otherwise continues via next()
    fun previous(): TrackManifest? {
        val id = selectedPlaylist() ?: return null
        val playlist = manifest?.playlists?.firstOrNull { it.id == id } ?: return null
        // A stale queue cannot be stepped back, so next rebuilds it and starts over.
        if (playlistId != id || sequenceMode != state.mode || sequence.isEmpty() || sourceIds != playlist.trackIds) return next()
        // Position is one past the current track. With 4 tracks and position 1, floorMod(-1, 4) =
        // 3, so next replays the last track, wrapping around.
        position = Math.floorMod(position - 2, sequence.size)
        return next()
    }

    fun peekNext(): TrackManifest? {
        val id = selectedPlaylist() ?: return null
        val playlist = manifest?.playlists?.firstOrNull { it.id == id } ?: return null
        if (playlistId != id || sequenceMode != state.mode || sourceIds != playlist.trackIds || sequence.isEmpty()) return null
        // Past the end, it shows the first track of the next pass and caches that order so next
        // plays the same track.
        val trackId = if (position < sequence.size) sequence[position]
        else (preparedCycle ?: ordered(playlist.trackIds).also { preparedCycle = it }).first()
        return manifest?.tracks?.firstOrNull { it.id == trackId && ready(it) }
    }

    fun next(recover: Boolean = false): TrackManifest? {
        val id = selectedPlaylist() ?: return null
        val branch = manifest ?: return null
        // selectedPlaylist only returns ids that playable found in this manifest, so a match
        // exists.
        val playlist = branch.playlists.first { it.id == id }
        if (playlistId != id || sequenceMode != state.mode || sequence.isEmpty() || sourceIds != playlist.trackIds) {
            playlistId = id; sourceIds = playlist.trackIds.toList(); sequenceMode = state.mode
            sequence = ordered(playlist.trackIds); preparedCycle = null; position = 0
        }
        // Resume from the saved current track when recovering
        if (recover && state.currentTrackId != null && state.currentTrackId in sequence) position = sequence.indexOf(state.currentTrackId)
        // With 3 tracks and position 3 a new pass begins, using the prepared order if peekNext
        // made one.
        if (position >= sequence.size) { sequence = preparedCycle ?: ordered(playlist.trackIds); preparedCycle = null; position = 0 }
        val trackId = sequence[position++]; previousTrack = trackId
        val track = branch.tracks.firstOrNull { it.id == trackId } ?: return null
        update(state.copy(currentTrackId = trackId, playingIntent = true)); return track
    }

    private fun ordered(ids: List<String>): List<String> {
        if (state.mode != PlaybackMode.SHUFFLE.name) return ids
        // With more than one track, a shuffle that starts with previousTrack swaps it with the
        // first entry that differs.
        val shuffled = ids.shuffled().toMutableList()
        // Prevent immediate repetition at queue boundaries
        if (shuffled.size > 1 && shuffled.first() == previousTrack) { val swap = shuffled.indexOfFirst { it != previousTrack }; shuffled[0] = shuffled[swap].also { shuffled[swap] = shuffled[0] } }
        return shuffled
    }

    fun stop() = update(state.copy(playingIntent = false))
    // Changes only the flag and leaves the queue as it is.
    fun playIntent(playing: Boolean) = update(state.copy(playingIntent = playing))
    fun changeBranch(id: String, name: String) {
        // Manifest and grant stay, so calls fail until they match the new branch id.
        playlistId = null; sequence = emptyList(); preparedCycle = null; position = 0; restriction = null
        update(state.copy(branchId = id, branchName = name, manualId = null, manualUntil = null, currentTrackId = null, playingIntent = false))
    }
}
