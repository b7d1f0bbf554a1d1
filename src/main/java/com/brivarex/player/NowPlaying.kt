/*
 * Renders the full-screen player from PlayerUiState and optional playlist and track manifests.
 * Play, pause, previous and next go out as string commands through the command callback, while
 * shuffle calls container.mode directly. NowPlaying loads the artwork, derives a tint from it and
 * lays out a fixed header, a scrolling body and a control row. NowPlayingTimeline collects
 * container.trackProgress itself, so progress is read inside that function rather than in
 * NowPlaying.
 */
package com.brivarex.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivarex.player.api.PlaylistManifest
import com.brivarex.player.api.TrackManifest
import com.brivarex.player.playback.PlaybackMode

/**
 * Full-screen now-playing sheet: artwork, track metadata, timeline and playback
 * controls in one centred, scrollable column over a gradient tinted by the artwork.
 */
@Composable
fun NowPlaying(
    container: PlayerContainer,
    state: PlayerUiState,
    playlist: PlaylistManifest?,
    track: TrackManifest?,
    branchAccent: Color,
    command: (String) -> Unit,
    onClose: () -> Unit,
    onPlaylist: () -> Unit,
) {
    // The container resolves the artwork file from the playlist and track, either of which may be
    // null. state.artworkRevision is passed along with it. The result is nullable, so the tint
    // below needs a fallback.
    val artwork = rememberArtwork(container.playingArtworkFile(playlist, track), state.artworkRevision, 512)
    // Tint the background from the artwork; the branch accent is the fallback.
    val accent = remember(branchAccent, artwork) { artwork?.let(::artworkTint) ?: branchAccent }
    // The background is drawn before the safe-drawing inset padding, so the gradient fills the
    // area behind the system bars while the content stays clear of them. The gradient runs from
    // the accent at the top to a fixed near-black at the bottom.
    Box(
        modifier = Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(accent, Color(0xFF121212)))).windowInsetsPadding(WindowInsets.safeDrawing),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Capping the width at 520dp keeps the content in a centred strip on wide screens, because
        // the Box aligns it TopCenter.
        Column(Modifier.widthIn(max = 520.dp).fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClose) { MusicIcon("arrowLeft", "Close now playing") }
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("NOW PLAYING", color = Muted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                    // The manifest name is used when a playlist is present; otherwise
                    // state.playlistName fills in.
                    Text(playlist?.name ?: state.playlistName, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // This matches the 48dp Material3 icon button on the left, so the title column
                // sits at the true centre of the row.
                Spacer(Modifier.width(48.dp))
            }
            // weight gives the body all height left under the header, and it scrolls when artwork,
            // text and controls don't fit. The padding comes after verticalScroll, so it is
            // applied inside the scrolled content.
            Column(
                modifier = Modifier.fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 24.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp),
            ) {
                // The artwork is a square as wide as the padded column, at most 520dp minus 2 ×
                // 20dp = 480dp on a side.
                AlbumArtwork(artwork, Modifier.fillMaxWidth().aspectRatio(1f), 2, "Now playing artwork")
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(state.trackTitle.ifBlank { "Ready to play" }, color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold, lineHeight = 32.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
                    // The track's artist is used when it is non-blank, otherwise the playlist
                    // name. A null track gives "" and so falls back to state.playlistName. If both
                    // are blank, no subtitle is shown.
                    val subtitle = track?.artist.orEmpty().ifBlank { state.playlistName }
                    if (subtitle.isNotBlank()) Text(subtitle, color = Muted, fontSize = 16.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                NowPlayingTimeline(container)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    // Shuffle is on only when the mode string equals "SHUFFLE". Toggling calls
                    // container.mode with the enum and keeps no local state, so the checked look
                    // changes only when the container publishes a new mode.
                    val shuffle = state.playback.mode == "SHUFFLE"
                    IconToggleButton(checked = shuffle, onCheckedChange = { container.mode(if (it) PlaybackMode.SHUFFLE else PlaybackMode.ORDERED) }, enabled = state.ready) {
                        MusicIcon(
                            "shuffle",
                            if (shuffle) {
                                "Shuffle on"
                            } else {
                                "Shuffle off"
                            },
                            if (shuffle) MusicGreen else Muted,
                        )
                    }
                    // All transport buttons stay disabled until state.ready.
                    IconButton(
                        { command("PREVIOUS") },
                        enabled = state.ready,
                    ) {
                        MusicIcon(
                            "previous",
                            "Previous",
                            modifier = Modifier.size(34.dp),
                        )
                    }
                    // The command is picked from state.playing when the click happens: "PAUSE"
                    // while playing, "PLAY" otherwise.
                    FilledIconButton(
                        { command(if (state.playing) "PAUSE" else "PLAY") },
                        modifier = Modifier.size(64.dp),
                        enabled = state.ready,
                        shape = CircleShape,
                        colors = IconButtonDefaults.filledIconButtonColors(containerColor = MusicGreen, contentColor = Color.Black),
                    ) {
                        MusicIcon(if (state.playing) "pause" else "play", if (state.playing) "Pause music" else "Play music", Color.Black, Modifier.size(30.dp))
                    }
                    IconButton(
                        { command("NEXT") },
                        enabled = state.ready,
                    ) {
                        MusicIcon("next", "Next", modifier = Modifier.size(34.dp))
                    }
                    // This button depends only on having a playlist manifest, not on state.ready.
                    IconButton(onPlaylist, enabled = playlist != null) { MusicIcon("queueList", "Choose playlist") }
                }
            }
        }
    }
}

/**
 * Playback timeline: a progress bar above the elapsed/total and remaining times.
 * Shows nothing while no progress is published; screen readers get one
 * description of the whole timeline.
 */
@Composable
private fun NowPlayingTimeline(container: PlayerContainer) {
    // collectAsStateWithLifecycle collects the flow only while the lifecycle is at least STARTED.
    // With no progress published, the composable returns before emitting any UI.
    val progress = container.trackProgress.collectAsStateWithLifecycle().value ?: return
    val elapsed = trackTime(progress.elapsedMs)
    val total = trackTime(progress.durationMs)
    // For example, a 200000 ms duration with 65000 ms elapsed leaves 135000 ms remaining, which
    // trackTime then formats.
    val remaining = trackTime(progress.durationMs - progress.elapsedMs)
    Column(
        modifier = Modifier.fillMaxWidth().clearAndSetSemantics {
            contentDescription = "Now playing progress. $elapsed elapsed of $total, $remaining remaining"
        },
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        LinearProgressIndicator(
            progress = { progress.elapsedMs.toFloat() / progress.durationMs },
            modifier = Modifier.fillMaxWidth().height(4.dp),
            color = Color.White,
            trackColor = Color.White.copy(alpha = 0.24f),
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text("$elapsed / $total", color = Muted, fontSize = 13.sp)
            // U+2212 is the typographic minus sign, placed before the remaining time.
            Text("\u2212" + remaining, color = Muted, fontSize = 13.sp)
        }
    }
}
