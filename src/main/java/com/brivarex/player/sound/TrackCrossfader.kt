/*
 * Drives crossfades between two ExoPlayer decks that swap roles. On each tick call it checks the
 * current deck, prepares the upcoming track on the idle deck near the boundary, swaps the decks
 * when the overlap begins, and then steps the two volumes. current always names the foreground
 * deck and other the idle or fading one.
 */
package com.brivarex.player.sound

import android.os.SystemClock
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.brivarex.player.api.TrackManifest
import java.time.Instant

/**
 * Crossfade driver. Shortly before the current track ends, the next track is prepared
 * on the idle player; once the overlap starts, the two players swap roles and the
 * outgoing one fades out while the incoming one fades in.
 */
class TrackCrossfader(
    private var current: ExoPlayer,
    private var other: ExoPlayer,
    private val settings: () -> SoundSettings,
    private val peekNext: () -> TrackManifest?,
    private val mediaItem: (ExoPlayer, TrackManifest) -> MediaItem,
    private val allowed: (Instant) -> Boolean,
    private val advance: (TrackManifest, ExoPlayer) -> Boolean,
    private val status: (Boolean) -> Unit
) {
    /**
     * requestedAt is the elapsed-realtime of the swap and bounds the start timeout.
     * startRemainingMs is set on the first tick where the new deck moves, and it becomes the fade
     * length.
     */
    private class ActiveFade(val requestedAt: Long, var startRemainingMs: Long? = null)

    /**
     * outgoingGain drives other and incomingGain drives current. applyVolumes multiplies each by
     * duckGain.
     */
    private var outgoingGain = 0f
    private var incomingGain = 1f
    private var duckGain = 1f
    private var fade: ActiveFade? = null
    /**
     * Track loaded on other but not yet swapped in. Comparing it with peekNext stops the same
     * track from being reloaded on every tick.
     */
    private var prepared: TrackManifest? = null

    /** True if the deck still fading out is audibly mixing with the one in the foreground. */
    val audibleTail: Boolean
        get() = fade != null && other.isPlaying && other.volume > 0f

    /** Applies an external gain over the fade mix. */
    fun setDuckGain(gain: Float) {
        if (duckGain != gain) {
            duckGain = gain
            applyVolumes()
        }
    }

    private fun mix(outgoing: Float, incoming: Float) {
        outgoingGain = outgoing
        incomingGain = incoming
        applyVolumes()
    }

    private fun applyVolumes() {
        other.setVolume(outgoingGain * duckGain)
        current.setVolume(incomingGain * duckGain)
    }

    /**
     * Before a swap this unloads the prepared track. During a fade it stops the outgoing deck, so
     * current plays alone at full level times duckGain.
     */
    fun cancel() {
        fade = null
        prepared = null
        other.pause()
        other.stop()
        other.clearMediaItems()
        mix(0f, 1f)
        status(false)
    }

    fun tick() {
        val active = fade
        if (active != null) {
            tickFade(active)
            return
        }

        val crossfadeSeconds = settings().crossfadeSeconds
        val duration = current.duration
        val remaining = duration - current.currentPosition

        // Crossfade off, track not playing, or duration not yet known: drop any
        // leftovers from a previous window and wait.
        if (!current.isPlaying || crossfadeSeconds == 0 || remaining <= 100L) {
            if (prepared != null) cancel()
            return
        }

        // Not yet close enough to the boundary (and not yet prepared): do nothing.
        if (remaining > crossfadeSeconds * 1000L + PREPARE_AHEAD_MS && prepared == null) {
            return
        }

        val next = peekNext()
        if (next == null) {
            if (prepared != null) cancel()
            return
        }
        // The check uses the moment the current track would end, which is now plus remaining.
        if (!allowed(Instant.now().plusMillis(remaining))) {
            if (prepared != null) cancel()
            return
        }

        val overlap = Crossfade.duration(crossfadeSeconds, duration, next.durationMs)
        // Example: with a 5 s crossfade and a 5000 ms overlap, preparation starts once remaining
        // drops to 6000 ms or less.
        if (overlap < 100L || remaining > PREPARE_AHEAD_MS + overlap) {
            if (prepared != null) cancel()
            return
        }

        if (prepared != next) {
            cancel()
            other.setMediaItem(mediaItem(other, next))
            other.prepare()
            prepared = next
        }
        // The decks swap only inside the overlap and once the next deck is buffered. Until then
        // the next track stays prepared for a later tick.
        if (remaining > overlap || other.playbackState != Player.STATE_READY) return

        if (!advance(next, other)) {
            cancel()
            return
        }

        val outgoing = current
        current = other
        other = outgoing
        prepared = null
        fade = ActiveFade(SystemClock.elapsedRealtime())
        // After the swap, other is the old track at full level and current the new one silent, so
        // the fade starts from there.
        mix(1f, 0f)
    }

    private fun tickFade(active: ActiveFade) {
        val remaining = other.duration - other.currentPosition
        // A stopped, ended or broken deck ends the fade: cancelling hands the mix
        // back to the current deck.
        val healthy = current.playWhenReady && other.playbackState != Player.STATE_ENDED &&
            other.playerError == null && remaining > 0L
        if (!healthy) {
            cancel()
            return
        }
        // The new deck may not have started yet: the fade waits until it really
        // moves, and gives up after START_TIMEOUT_MS.
        if (!current.isPlaying || current.currentPosition == 0L) {
            if (SystemClock.elapsedRealtime() - active.requestedAt > START_TIMEOUT_MS) cancel()
            return
        }
        // Example: if the old deck had 5000 ms left when the new one started and now has 2000 ms,
        // Crossfade.volumes receives 3000 of 5000.
        val total = active.startRemainingMs ?: remaining.also { active.startRemainingMs = it }
        val volumes = Crossfade.volumes(total - remaining, total)
        mix(volumes.outgoing, volumes.incoming)
        status(audibleTail)
    }

    fun release() {
        cancel()
        // cancel stops other first. current is not released by this method.
        other.release()
    }

    private companion object {
        const val PREPARE_AHEAD_MS = 1_000L
        // Time the new deck gets to actually start before the fade is cancelled.
        const val START_TIMEOUT_MS = 1_500L
    }
}
