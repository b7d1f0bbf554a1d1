/*
 * Runs PlaybackService under Robolectric against a stub server. Each test signs in, waits for the
 * first sync, creates the service, then sends action intents and moves a fake clock forward.
 * DrainingAudioTrack makes each AudioTrack play what it holds at its sample rate on that clock,
 * and a listener records the largest sample written. Between the two, a test can check that real
 * sound came out and how loud it was. The tests check the track, the UI state, the EQ gain,
 * announcements, a crossfade and an expired grant.
 */
package com.brivarex.player.playback

import android.content.Intent
import android.media.AudioTrack
import android.os.Looper
import android.os.SystemClock
import com.brivarex.player.PlayerContainer
import com.brivarex.player.StubServer
import com.brivarex.player.signIn
import com.brivarex.player.sound.SoundSettings
import com.brivarex.player.startStub
import com.brivarex.player.stubDataCopy
import com.brivarex.player.waitUntil
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlaybackServiceTest.DrainingAudioTrack::class])
class PlaybackServiceTest {
    /** An AudioTrack that plays what it holds at its sample rate on the fake clock, as a device does. */
    @Implements(AudioTrack::class)
    class DrainingAudioTrack : ShadowAudioTrack() {
        @RealObject private lateinit var track: AudioTrack
        /**
         * Frames accepted since the last flush.
         */
        private var written = 0L
        /**
         * Frames played as of the last mark.
         */
        private var head = 0L
        // Fake time at which head was read while playing; -1 while paused.
        private var since = -1L

        /**
         * At 48 kHz, 500 ms after a mark the position is head plus 24,000 frames, but never more
         * than written, so a track can't play frames it never got.
         */
        private fun position() = if (since < 0) head else minOf(written, head + (SystemClock.elapsedRealtime() - since) * track.sampleRate / 1000)
        /**
         * The position is frozen into head before the state changes, so a pause keeps what was
         * already played.
         */
        private fun mark(playing: Boolean) { head = position(); since = if (playing) SystemClock.elapsedRealtime() else -1 }

        @Implementation override fun play() { super.play(); mark(true) }
        @Implementation protected fun native_pause() = mark(false)
        /**
         * A flush empties the buffer, so both counters restart at zero.
         */
        @Implementation override fun flush() { super.flush(); written = 0; head = 0 }
        @Implementation override fun getPlaybackHeadPosition() = position().toInt()
        @Implementation override fun native_write_native_bytes(buffer: ByteBuffer, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
            // The head is brought up to date first, so the free space below counts the frames
            // played since the last call.
            mark(since >= 0)
            // Two bytes per sample per channel, as for 16-bit PCM.
            val frame = track.channelCount * 2
            // Free space is the buffer size minus the unplayed frames, rounded down to whole
            // frames; with 4-byte frames, 1,000 frames of buffer, 900 written and 400 played, at
            // most 2,000 bytes are taken.
            val bytes = minOf(size.toLong(), (track.bufferSizeInFrames - written + head) * frame).toInt() / frame * frame
            // A full buffer accepts nothing, as a device's buffer does, so the writer has to try
            // again later.
            if (bytes <= 0) return 0
            written += bytes / frame
            return super.native_write_native_bytes(buffer, offset, bytes, format, blocking)
        }
    }

    private lateinit var container: PlayerContainer
    private val service = Robolectric.buildService(PlaybackService::class.java)
    /**
     * Each intent gets its own rising start id.
     */
    private var commands = 0
    // Largest sample the decks have handed to their AudioTracks.
    @Volatile private var peak = 0

    private fun start(user: String = "shop", password: String = "harbor123", origin: String = StubServer.origin) {
        container = signIn(user, password, origin)
        // For the shop account, the wait also covers the five announcement clips, so the
        // announcement tests don't start before the clips are there.
        waitUntil { container.ui.value.run { manifest != null && !syncing } && (user != "shop" || container.announcementHashes.size == 5) }
        ShadowAudioTrack.addAudioDataListener { _, data, _ ->
            val samples = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            while (samples.hasRemaining()) peak = maxOf(peak, abs(samples.get().toInt()))
        }
        // The service is created only after the sync has finished.
        service.create()
    }

    // Releases the decks, so no player of this test keeps writing audio into the next one.
    @After fun release() { service.destroy() }

    private fun send(action: String) { service.withIntent(Intent(action)).startCommand(0, ++commands) }

    /** Moves the fake clock in 10 ms steps, letting ExoPlayer's loopers and loader threads work, until done holds. */
    private fun run(ms: Long, done: () -> Boolean = { false }): Boolean {
        // 10,000 ms gives 1,000 steps, and done is checked before each one.
        repeat((ms / 10).toInt()) {
            if (done()) return true
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            // The other live loopers are drained so ExoPlayer's internal threads keep pace with
            // the main clock.
            ShadowLooper.getAllLoopers().filter { it != Looper.getMainLooper() && it.thread.isAlive }.forEach { shadowOf(it).idle() }
            // A short real pause gives the loader threads, which run in real time, a chance to
            // work.
            Thread.sleep(2)
        }
        return done()
    }

    /**
     * The track id the engine is playing, or null.
     */
    private val track get() = container.engine.state.currentTrackId

    @Test
    fun playStartsTheScheduledPlaylistThroughTheEq() {
        start()
        send("PLAY")
        // peak rises above zero only once the decks have written sound, which shows playback
        // really started.
        assertTrue(run(10_000) { peak > 0 })
        assertEquals("tr-sunrise", track)
        assertEquals(Triple(true, "Sunrise Stroll", "Morning Mix"), container.ui.value.run { Triple(playing, trackTitle, playlistName) })
        // The track's -1.5 dB leveling gain scales the stub's 9000-peak tone.
        assertEquals(7573.0, peak.toDouble(), 2.0)
    }

    @Test
    fun nextAndPreviousMoveAlongThePlaylist() {
        start()
        send("PLAY")
        // run(300) is used just as a wait here, and its result is ignored.
        run(300)
        send("NEXT")
        assertEquals("tr-market", track)
        assertEquals("Market Bells", container.ui.value.trackTitle)
        run(300)
        send("PREVIOUS")
        assertEquals("tr-sunrise", track)
    }

    @Test
    fun pauseStopsAndSavesTheSpan() {
        start()
        send("PLAY")
        run(1_500)
        send("PAUSE")
        // Both the UI flag and the engine's playing intent must be off.
        assertFalse(container.ui.value.playing || container.engine.state.playingIntent)
        val position = container.trackProgress.value
        run(500)
        // Half a second later the progress hasn't moved, so the audio really stopped.
        assertEquals(position, container.trackProgress.value)
        val account = container.ui.value.session!!.account.id
        // The pause leaves a pending record in the store for the signed-in account.
        waitUntil { runBlocking { container.store.pending(account) }.isNotEmpty() }
    }

    @Test
    fun aDueDjClipPlaysBetweenSongs() {
        start()
        send("PLAY")
        assertTrue(run(20_000) { container.pinnedAnnouncement != null })
        // The clip was pinned while the first track was still current.
        assertEquals("tr-sunrise", track)
        assertTrue(container.announcementCadence.dj!!.lastClipId in setOf("clip-dj-welcome", "clip-dj-fresh"))
        // After the clip the playlist moves on to the next track, and the pin is then gone.
        assertTrue(run(10_000) { track == "tr-market" })
        assertNull(container.pinnedAnnouncement)
    }

    @Test
    fun aDjClipThatANewerManifestDropsEnds() {
        // The tests use a copy of the stub data, so editing its catalog affects no other test.
        val data = stubDataCopy()
        start(origin = startStub(data).second)
        send("PLAY")
        assertTrue(run(20_000) { container.pinnedAnnouncement != null })
        val catalog = File(data, "catalog.json")
        // Removing the first branch's dj entry is what makes the newer manifest drop the clip.
        catalog.writeText(JSONObject(catalog.readText()).apply { getJSONArray("branches").getJSONObject(0).remove("dj") }.toString())
        container.requestSync()
        waitUntil { !container.ui.value.syncing }
        assertNull(container.pinnedAnnouncement)
        // The dropped clip ends, and playback goes on with the next track.
        assertEquals("tr-market", track)
        assertTrue(container.ui.value.playing)
    }

    @Test
    fun aCrossfadeRunsBothDecks() {
        start()
        // With no announcement clips ready, nothing can come between the two songs and the
        // crossfade.
        container.announcementHashes = emptySet()
        container.sound.update(SoundSettings(crossfadeSeconds = 2))
        send("PLAY")
        // No crossfade starts within the first 2 s.
        assertFalse(run(2_000) { container.crossfadeRunning.value })
        assertTrue(run(10_000) { container.crossfadeRunning.value })
        // While the fade runs, the engine already reports the incoming track.
        assertEquals("tr-market", track)
        assertTrue(run(10_000) { !container.crossfadeRunning.value })
        assertTrue(container.ui.value.playing)
    }

    @Test
    fun anExpiredGrantPlaysNothing() {
        // The pier account has an expired grant, so nothing should play.
        start("pier", "pier123")
        send("PLAY")
        run(500)
        assertNull(track)
        assertFalse(container.ui.value.playing)
        // A peak of zero shows that no sample reached any AudioTrack.
        assertEquals(0, peak)
    }
}
