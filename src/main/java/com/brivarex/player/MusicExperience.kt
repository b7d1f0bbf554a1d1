/*
 * The music screen for the chosen branch: a header with the branch, sync status and notices, then
 * one of the playlist list, one playlist's tracks, the settings list or a sound settings page, with
 * a mini player at the bottom that opens NowPlaying. Navigation is two pieces of local state: view
 * ("music", "settings", "Equalizer", "Playback" or "now") and openId, the playlist whose tracks
 * are shown on the music view.
 */
package com.brivarex.player

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.QueueMusic
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivarex.player.api.PlaylistManifest
import com.brivarex.player.sound.SoundSettingsPanel
import com.brivarex.player.update.AppUpdatePanel
import com.brivarex.player.update.ApkUpdateClient
import okhttp3.HttpUrl.Companion.toHttpUrl

/** What "Change branch" on the branch list does: fetch the branch list again. */
suspend fun showBranchPicker(container: PlayerContainer) = container.refreshBranches()

@Composable
fun MusicExperience(container: PlayerContainer, state: PlayerUiState, allowedPlaylists: List<PlaylistManifest>, command: (String) -> Unit) {
    var view by remember { mutableStateOf("music") }
    var openId by remember { mutableStateOf<String?>(null) }
    val settings by container.sound.settings.collectAsStateWithLifecycle()
    val manifest = state.manifest
    // File lookups touch the disk, so they rerun only when the manifest or artwork changes.
    val branchArt = rememberArtwork(remember(manifest, state.artworkRevision) { container.branchArtworkFile() }, state.artworkRevision, 256)
    val accent = remember(branchArt) { branchArt?.let(::artworkTint) ?: Color(0xFF1B3A2A) }
    val playing = manifest?.playlists?.find { it.id == container.engine.currentPlaylistId }
    val track = manifest?.tracks?.find { it.id == state.playback.currentTrackId }
    // System back steps out of tracks, sound pages, settings and now playing in turn.
    BackHandler(view != "music" || openId != null) {
        if (view == "music") openId = null else view = if (view == "Equalizer" || view == "Playback") "settings" else "music"
    }
    Surface(Modifier.fillMaxSize(), color = Color(0xFF121212), contentColor = Color.White) {
        if (view == "now") NowPlaying(container, state, playing, track, accent, command, { view = "music" }) { view = "music"; openId = null }
        else Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(accent, Color(0xFF121212)))).windowInsetsPadding(WindowInsets.safeDrawing), Alignment.TopCenter) {
        Column(Modifier.widthIn(max = 900.dp).fillMaxSize()) {
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    AlbumArtwork(branchArt, Modifier.size(56.dp), 0, "${state.playback.branchName} artwork")
                    Column(Modifier.weight(1f)) {
                        Text(state.playback.branchName, fontWeight = FontWeight.Bold, fontSize = 24.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        Text(state.session?.account?.organizationName.orEmpty(), color = Muted, fontSize = 13.sp)
                    }
                    if (view == "music") TextButton({ view = "settings" }) { Text("Settings") }
                }
                ErrorCard(container, state)
                if (state.offline) Notice("You're offline. Music already on this device keeps playing.")
                if (state.analyticsNotice.isNotBlank()) Notice(state.analyticsNotice)
                if (state.syncing || state.progress.isNotBlank()) Text(state.progress.ifBlank { "Syncing music…" }, color = Muted, fontSize = 13.sp)
                state.downloadFraction?.let { LinearProgressIndicator({ it }, Modifier.fillMaxWidth(), color = MusicGreen) }
                when (view) {
                    "settings" -> {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            IconButton({ view = "music" }) { MusicIcon("arrowLeft", "Back to music") }
                            Text("Settings", fontSize = 22.sp, fontWeight = FontWeight.Bold)
                        }
                        listOf("Equalizer", "Playback").forEach { OutlinedButton({ view = it }, Modifier.fillMaxWidth()) { Text(it) } }
                        OutlinedButton({ container.requestSync() }, Modifier.fillMaxWidth()) { Text("Sync now") }
                        OutlinedButton({ container.cleanCache() }, Modifier.fillMaxWidth()) { Text("Remove unused downloads") }
                        OutlinedButton({ container.changeBranchScreen() }, Modifier.fillMaxWidth()) { Text("Change branch") }
                        OutlinedButton({ container.logout() }, Modifier.fillMaxWidth()) { Text("Sign out") }
                        // An optional "update_origin" setting points the update check at another server.
                        val updateOrigin = LocalContext.current.getSharedPreferences("player_settings", Context.MODE_PRIVATE).getString("update_origin", null)
                        val updateClient = remember(updateOrigin) { updateOrigin?.let { ApkUpdateClient(it.toHttpUrl()) } }
                        if (updateClient != null) AppUpdatePanel(updateClient) else AppUpdatePanel()
                        PrivacyLinks()
                    }
                    "Equalizer", "Playback" -> SoundSettingsPanel(view, settings, container.sound::update) { view = "settings" }
                    else -> {
                        val open = openId?.let { id -> manifest?.playlists?.find { it.id == id } ?: allowedPlaylists.find { it.id == id } }
                        if (open == null) {
                            Text("Playlists", fontSize = 22.sp, fontWeight = FontWeight.Bold)
                            if (state.playback.manualId != null) OutlinedButton({ container.automatic() }, Modifier.fillMaxWidth()) { Text("Back to schedule") }
                            if (allowedPlaylists.isEmpty()) Text("No playlists can play right now. They appear here once their music is downloaded and scheduled.", color = Muted)
                            allowedPlaylists.forEachIndexed { index, playlist ->
                                key(playlist.id) {
                                    val first = manifest?.tracks?.find { it.id == playlist.trackIds.firstOrNull() }
                                    val art = rememberArtwork(remember(playlist, first, state.artworkRevision) { container.playlistArtworkFile(playlist, first) }, state.artworkRevision, 192)
                                    val current = playlist.id == playing?.id
                                    Card({ openId = playlist.id }, Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(Color(0x22FFFFFF), Color.White)) {
                                        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                                            AlbumArtwork(art, Modifier.size(56.dp), index, "${playlist.name} artwork")
                                            Column(Modifier.weight(1f)) {
                                                Text(playlist.name, fontWeight = FontWeight.Bold, color = if (current) MusicGreen else Color.White, maxLines = 2, overflow = TextOverflow.Ellipsis)
                                                Text("${playlist.trackIds.size} tracks" + if (current) " · Playing" else "", color = Muted, fontSize = 13.sp)
                                            }
                                            IconButton({ container.manual(playlist.id) }) { MusicIcon("play", "Play ${playlist.name}", MusicGreen) }
                                        }
                                    }
                                }
                            }
                        } else {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                IconButton({ openId = null }) { MusicIcon("arrowLeft", "Back to playlists") }
                                Text(open.name, Modifier.weight(1f), fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            }
                            val tracks = manifest?.tracks?.associateBy { it.id }.orEmpty()
                            open.trackIds.mapNotNull(tracks::get).forEach { t ->
                                // Only downloaded tracks can be played; the current one is green.
                                val ready = container.isTrackDownloaded(t)
                                val current = t.id == state.playback.currentTrackId && open.id == playing?.id
                                Row(
                                    Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).clickable(ready) { container.playTrack(open.id, t.id) }.padding(8.dp),
                                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Column(Modifier.weight(1f)) {
                                        Text(t.title, color = if (current) MusicGreen else if (ready) Color.White else Muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                        Text("${t.artist} · ${if (ready) "Downloaded" else "Not downloaded"}", color = Muted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    }
                                    Text(trackTime(t.durationMs), color = Muted, fontSize = 13.sp)
                                }
                            }
                        }
                    }
                }
            }
            // Mini player: tapping the bar opens NowPlaying, the button plays or pauses.
            val nowArt = rememberArtwork(remember(playing, track, state.artworkRevision) { container.playingArtworkFile(playing, track) }, state.artworkRevision, 128)
            Row(
                Modifier.fillMaxWidth().background(Color(0xFF1E1E1E)).clickable(onClickLabel = "Open now playing") { view = "now" }.padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AlbumArtwork(nowArt, Modifier.size(44.dp), 2, "Playing artwork")
                Column(Modifier.weight(1f)) {
                    Text(state.trackTitle.ifBlank { "Ready to play" }, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    if (state.playlistName.isNotBlank()) Text(state.playlistName, color = Muted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                IconButton({ command(if (state.playing) "PAUSE" else "PLAY") }, enabled = state.ready) {
                    MusicIcon(if (state.playing) "pause" else "play", if (state.playing) "Pause music" else "Play music")
                }
            }
        }
        }
    }
}

/** The named player icons; inside a disabled button the tint takes on the button's faded alpha. */
@Composable
fun MusicIcon(name: String, description: String?, tint: Color = Color.White, modifier: Modifier = Modifier) {
    val icon = when (name) {
        "arrowLeft" -> Icons.AutoMirrored.Rounded.ArrowBack
        "shuffle" -> Icons.Rounded.Shuffle
        "previous" -> Icons.Rounded.SkipPrevious
        "pause" -> Icons.Rounded.Pause
        "next" -> Icons.Rounded.SkipNext
        "queueList" -> Icons.AutoMirrored.Rounded.QueueMusic
        else -> Icons.Rounded.PlayArrow
    }
    Icon(icon, description, modifier, tint.copy(alpha = tint.alpha * LocalContentColor.current.alpha))
}

/** Formats milliseconds as m:ss, for example 65000 as "1:05"; negative values give "0:00". */
fun trackTime(ms: Long): String {
    val s = ms.coerceAtLeast(0) / 1000
    return "${s / 60}:${(s % 60).toString().padStart(2, '0')}"
}
