/*
 * Plays what the container's engine picks on two ExoPlayer decks, each with its own EQ processor
 * in its audio sink. MainActivity and the container send commands as intent actions; the decks'
 * listeners run song ends (announcements, then the next song) and errors, and a main-looper tick
 * drives the crossfader, the progress shown on screen and the recorder's one-minute cuts.
 */
package com.brivarex.player.playback

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.annotation.OptIn
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import com.brivarex.player.PlayerApplication
import com.brivarex.player.R
import com.brivarex.player.api.TrackManifest
import com.brivarex.player.sound.EqAudioProcessor
import com.brivarex.player.sound.TrackCrossfader
import java.io.File
import java.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@OptIn(UnstableApi::class)
class PlaybackService : Service() {
    private val container by lazy { (application as PlayerApplication).container }
    private val engine get() = container.engine
    private val handler = Handler(Looper.getMainLooper())
    private val processors = HashMap<Player, EqAudioProcessor>()
    // The foreground deck; advance moves it to the deck the crossfader swaps in.
    private lateinit var current: ExoPlayer
    private lateinit var crossfader: TrackCrossfader
    private var settingsJob: Job? = null
    private var track: TrackManifest? = null
    private var playlistId: String? = null
    // The announcement playing on current between two songs.
    private var announcement: AnnouncementSelection? = null
    private var ticks = 0
    private val ticker = object : Runnable {
        override fun run() {
            handler.postDelayed(this, 250)
            if (announcement == null) {
                crossfader.tick()
                container.trackProgress.value = TrackProgress(current.currentPosition, current.duration.coerceAtLeast(0))
            }
            // Spans are at most a minute, so one cut a minute (240 ticks) is enough.
            if (++ticks % 240 == 0) container.recorder.tick()
        }
    }

    override fun onBind(intent: Intent?) = null

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(NotificationChannel(CHANNEL, "Playback", NotificationManager.IMPORTANCE_LOW))
        current = deck()
        crossfader = TrackCrossfader(
            current, deck(),
            settings = { container.sound.settings.value },
            peekNext = { engine.peekNext() },
            mediaItem = ::item,
            // A due announcement needs the song to end, so it blocks the crossfade.
            allowed = { end -> announcement == null && handoff(false) == null && playlistId?.let { engine.canCrossfade(it, end) } == true },
            advance = { next, deck -> handoff(true, canStart = false); (engine.next() == next).also { if (it) begin(deck, next) } },
            status = { container.crossfadeRunning.value = it },
        )
        settingsJob = container.scope.launch { container.sound.settings.collect { s -> processors.values.forEach { it.settings = s } } }
        container.onStop = ::stop
        container.onReady = ::ready
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "PLAY_TRACK" -> start(engine.requestTrack(intent.getStringExtra("playlistId").orEmpty(), intent.getStringExtra("trackId").orEmpty()))
            "RESTORE" -> restore()
            "PLAY" -> if (track == null) start(engine.next()) else { engine.playIntent(true); current.play(); playing() }
            "PAUSE" -> {
                crossfader.cancel(); current.pause(); handler.removeCallbacks(ticker)
                engine.playIntent(false); container.playbackChanged(false); show(false)
            }
            "NEXT" -> start(engine.next())
            "PREVIOUS" -> start(engine.previous())
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        stop()
        settingsJob?.cancel()
        container.onStop = {}
        container.onReady = {}
        crossfader.release()
        current.release()
        super.onDestroy()
    }

    private fun deck(): ExoPlayer {
        val processor = EqAudioProcessor()
        val factory = object : DefaultRenderersFactory(this) {
            override fun buildAudioSink(context: Context, enableFloatOutput: Boolean, enableAudioTrackPlaybackParams: Boolean): AudioSink =
                DefaultAudioSink.Builder(context).setAudioProcessors(arrayOf(processor)).build()
        }
        return ExoPlayer.Builder(this, factory).build().also { deck ->
            processors[deck] = processor
            deck.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) { if (deck === current && state == Player.STATE_ENDED) ended() }
                override fun onPlayerError(error: PlaybackException) { if (deck === current) failed() }
            })
        }
    }

    private fun item(deck: Player, next: TrackManifest): MediaItem {
        processors.getValue(deck).setTrackGainDb(next.loudnessGainDb)
        return MediaItem.fromUri(Uri.fromFile(container.files().file(next)))
    }

    // A newer manifest was published: a playing announcement that it no longer allows ends as if it had.
    private fun ready() {
        val playing = announcement ?: return restore()
        if (!AnnouncementScheduler(container.announcementCadence).canContinue(playing, announcementConfig, timezone, Instant.now())) start(engine.next())
    }

    // Nothing plays yet but the saved intent is to play: resume the saved track.
    private fun restore() { if (track == null && engine.state.playingIntent) start(engine.next(recover = true)) }

    private fun start(next: TrackManifest?) {
        if (next == null) return stop()
        crossfader.cancel()
        announcement = null; container.pinnedAnnouncement = null
        current.setMediaItem(item(current, next)); current.prepare()
        begin(current, next)
    }

    private fun begin(deck: ExoPlayer, next: TrackManifest) {
        current = deck; track = next; playlistId = engine.currentPlaylistId
        container.pinnedFile = container.files().file(next)
        deck.play()
        playing()
    }

    private fun playing() {
        container.playbackChanged(true); show(true)
        startForeground(NOTIFICATION, NotificationCompat.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_music).setContentTitle(track?.title).build())
        handler.removeCallbacks(ticker); handler.post(ticker)
    }

    private fun stop() {
        crossfader.cancel(); current.stop(); current.clearMediaItems(); handler.removeCallbacks(ticker)
        track = null; announcement = null; container.pinnedFile = null; container.pinnedAnnouncement = null
        container.trackProgress.value = null
        container.playbackChanged(false); show(false)
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    }

    private fun show(playing: Boolean) {
        val name = engine.manifest?.playlists?.firstOrNull { it.id == engine.currentPlaylistId }?.name.orEmpty()
        container.ui.update { it.copy(playing = playing, trackTitle = track?.title.orEmpty(), playlistName = name) }
    }

    // A song ended on current: a due announcement plays first, then the next song.
    private fun ended() {
        val due = if (announcement == null) handoff(true) else null
        if (due == null) return start(engine.next())
        crossfader.cancel()
        announcement = due.first; container.pinnedAnnouncement = due.second
        processors.getValue(current).setTrackGainDb(null)
        current.setMediaItem(MediaItem.fromUri(Uri.fromFile(due.second))); current.prepare(); current.play()
    }

    private fun failed() {
        val broken = announcement ?: return stop()
        container.markAnnouncementUnavailable(broken.clip)
        start(engine.next())
    }

    // The announcement rules and branch zone in force: the published manifest's, else the restriction's.
    private val announcementConfig get() = engine.manifest?.announcements ?: engine.restriction?.announcements
    private val timezone get() = (engine.manifest ?: engine.restriction)?.timezone.orEmpty()

    /**
     * Counts one song handoff and returns the announcement to play with its file. Without commit
     * it only looks ahead on a copy of the cadence; with commit the cadence is saved, and a
     * returned clip is recorded as started.
     */
    private fun handoff(commit: Boolean, canStart: Boolean = true): Pair<AnnouncementSelection, File>? {
        val scheduler = AnnouncementScheduler(container.announcementCadence)
        val selection = scheduler.onHandoff(
            config = announcementConfig,
            timezone = timezone,
            now = Instant.now(),
            ready = container.announcementHashes,
            canStart = canStart,
            playlistId = engine.currentPlaylistId,
        )
        val picked = selection?.let { s -> container.announcementFile(s.clip)?.let { s to it } }
        if (commit) {
            picked?.let { scheduler.didStart(it.first) }
            container.saveAnnouncementCadence(scheduler.snapshot())
        }
        return picked
    }

    private companion object {
        const val CHANNEL = "playback"
        const val NOTIFICATION = 1
    }
}
