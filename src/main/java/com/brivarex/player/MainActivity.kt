/*
 * Renders the top-level player screen from the container's UI state. Once a session and a branch
 * both exist, it hands off to MusicExperience; otherwise it shows a sign-in form or a branch list
 * in a scrollable column capped in width. State flows one way: container.ui is collected into
 * state, user actions call container methods, and the resulting state changes recompose the
 * screen. Local text fields hold the credentials until they are submitted, and a lifecycle-driven
 * tick makes the allowed playlists recompute each time the screen starts. RecordArtwork draws the
 * vinyl-style tiles used for the hero image and for each branch row.
 */
package com.brivarex.player

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.brivarex.player.playback.PlaybackService
import kotlinx.coroutines.launch

val MusicGreen = Color(0xFF1ED760)
val Muted = Color(0xFFB3B3B3)

/** Shows PlayerApp over the application's container and hands each command to PlaybackService. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = (application as PlayerApplication).container
        setContent {
            MaterialTheme(colorScheme = darkColorScheme(primary = MusicGreen)) {
                PlayerApp(container) { startService(Intent(this, PlaybackService::class.java).setAction(it)) }
            }
        }
    }
}

@Composable
fun PlayerApp(
    container: PlayerContainer,
    command: (String) -> Unit,
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so state
    // stops updating while the screen is in the background.
    val state by container.ui.collectAsStateWithLifecycle()
    // Only initialized and ready are keys, so this reruns when either flips, not on every playback
    // change; playingIntent is read from whatever state is current at that moment. Example: ready
    // goes false to true while initialized and playingIntent are true, so "RESTORE" is sent once,
    // and later playback updates send nothing.
    LaunchedEffect(state.initialized, state.ready) {
        if (state.initialized && state.ready && state.playback.playingIntent) command("RESTORE")
    }
    // These use remember rather than rememberSaveable, so typed credentials survive recomposition
    // but not recreation of the activity.
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Seeded from container.origin only on first composition; later changes to container.origin do
    // not overwrite what the user typed.
    var origin by remember { mutableStateOf(container.origin) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Bumped whenever the screen is started so the allowed playlists are recomputed.
    var availabilityTick by remember { mutableStateOf(0L) }
    // repeatOnLifecycle runs the block on every entry into STARTED and cancels it at STOPPED, so
    // each return to the screen writes a new timestamp.
    LaunchedEffect(lifecycleOwner) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            availabilityTick = System.currentTimeMillis()
        }
    }
    // Recomputed whenever any state emission or a new tick arrives. It is computed before the
    // branch check so MusicExperience receives the same value.
    val allowedPlaylists = remember(state, availabilityTick) { container.allowedPlaylists() }
    // isNullOrBlank treats null, empty and whitespace-only ids alike as "no branch chosen", which
    // keeps the user on the picker below.
    if (state.initialized && state.session != null && !state.playback.branchId.isNullOrBlank()) {
        MusicExperience(container, state, allowedPlaylists, command)
        // The early return keeps the sign-in surface from being composed alongside the music
        // screen.
        return
    }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // The outer Box centres the column, which stops growing at 900dp on wide displays.
        Box(Modifier.fillMaxSize(), Alignment.TopCenter) {
        Column(
            verticalArrangement = Arrangement.spacedBy(22.dp),
            modifier = Modifier
                .widthIn(max = 900.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(horizontal = 24.dp, vertical = 20.dp),
        ) {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier.size(36.dp).background(MusicGreen, RoundedCornerShape(50)),
                        Alignment.Center
                    ) {
                        // clearAndSetSemantics hides the decorative glyph from screen readers,
                        // leaving the app name as the spoken label.
                        Text("♫", color = Color.Black, fontWeight = FontWeight.Bold, fontSize = 26.sp, modifier = Modifier.clearAndSetSemantics { })
                    }
                    Text("Harbor Tunes", Modifier.weight(1f), fontWeight = FontWeight.Bold, fontSize = 21.sp)
                }
                if (state.session != null) TextButton({ container.logout() }) { Text("Sign out") }
            }
            if (state.analyticsNotice.isNotBlank()) {
                Notice(state.analyticsNotice)
            }
            // The error card stays visible until dismissError clears state.error, even across the
            // sign-in and branch views.
            ErrorCard(container, state)

            // Exactly one of three bodies shows: restoring, signed out, or signed in without a
            // branch. A signed-in user with a branch never reaches here because of the early
            // return.
            if (!state.initialized) {
                CircularProgressIndicator(color = MusicGreen)
                Text("Restoring your player…", color = Muted)
            } else if (state.session == null) {
                Spacer(Modifier.height(12.dp))
                RecordArtwork(Modifier.size(152.dp).align(Alignment.CenterHorizontally), 0)
                Text("Your store.\nYour soundtrack.", fontSize = 38.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 42.sp)
                Text("Sign in and set the mood for your branch.", color = Muted)
                OutlinedTextField(origin, { origin = it }, label = { Text("Server") }, modifier = Modifier.fillMaxWidth(), singleLine = true, shape = RoundedCornerShape(12.dp))
                OutlinedTextField(username, { username = it }, label = { Text("Username or email") }, modifier = Modifier.fillMaxWidth(), singleLine = true, shape = RoundedCornerShape(12.dp))
                OutlinedTextField(password, { password = it }, label = { Text("Password") }, modifier = Modifier.fillMaxWidth(), singleLine = true, visualTransformation = PasswordVisualTransformation(), shape = RoundedCornerShape(12.dp))
                // The password is cleared immediately after login is called, so it does not linger
                // in composition state whatever the outcome. The button stays disabled while
                // loading to block double submission. It also needs a non-blank username but only
                // a non-empty password, so a password of spaces is accepted.
                Button(
                    onClick = { container.login(username, password, origin); password = "" },
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    enabled = !state.loading && username.isNotBlank() && password.isNotEmpty(),
                    shape = RoundedCornerShape(50)
                ) {
                    Text(if (state.loading) "Signing in…" else "Sign in", fontWeight = FontWeight.Bold, fontSize = 17.sp)
                }
                Text("Use the player account provided by your administrator. Device status and playback hours are shared with your organization to measure music use.", color = Muted, style = MaterialTheme.typography.bodySmall)
                PrivacyLinks()
            } else if (state.playback.branchId.isNullOrBlank()) {
                Text("Where are we\nplaying today?", fontSize = 34.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 38.sp)
                // The !! cannot throw here because this branch is reached only after the session
                // == null case above.
                Text(state.session!!.account.organizationName, color = Muted)
                // The row index selects the artwork colour, so neighbouring branches get different
                // tiles.
                state.branches.forEachIndexed { index, branch ->
                    Card(onClick = { container.chooseBranch(branch) }, Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
                        Row(Modifier.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                            RecordArtwork(Modifier.size(64.dp), index)
                            Column(Modifier.weight(1f)) { Text(branch.name, fontWeight = FontWeight.Bold, fontSize = 18.sp); Text(branch.timezone, color = Muted, fontSize = 13.sp) }
                            Text("›", color = Muted, fontSize = 30.sp, modifier = Modifier.clearAndSetSemantics { })
                        }
                    }
                }
                if (state.branches.isEmpty()) Text("No branches are available. Connect to the server or ask your administrator for access.", color = Muted)
                // This launches on container.scope, so the picker coroutine's lifetime follows
                // that scope rather than this composable.
                OutlinedButton({ container.scope.launch { showBranchPicker(container) } }, Modifier.fillMaxWidth()) { Text("Change branch") }
            }
            Spacer(Modifier.height(8.dp))
        }
        }
    }
}

/** The error card, shown until dismissError clears state.error. */
@Composable
fun ErrorCard(container: PlayerContainer, state: PlayerUiState) {
    state.error?.let {
        Card(colors = CardDefaults.cardColors(Color(0xFF402323))) {
            Column(Modifier.padding(16.dp)) { Text(it, color = Color(0xFFFFB4AB)) ; TextButton({ container.dismissError() }) { Text("Dismiss") } }
        }
    }
}

@Composable
fun Notice(message: String) {
    Surface(shape = RoundedCornerShape(12.dp), color = Color(0xFF3A3020)) { Text(message, Modifier.padding(14.dp), color = Color(0xFFFFDDA0), fontSize = 13.sp) }
}

@Composable
fun RecordArtwork(modifier: Modifier, index: Int) {
    // The accent cycles through the four colours by index modulo 4. For example, index 5 gives 5 %
    // 4 = 1, the second colour.
    val palette = listOf(Color(0xFF226C46), Color(0xFF5945A0), Color(0xFFB05B31), Color(0xFF2B7088))
    val accent = palette[index % palette.size]
    Canvas(modifier.background(accent, RoundedCornerShape(12.dp))) {
        // The disc radius is 37% of the tile's shorter side. A 64dp tile gives about 23.7dp, which
        // leaves an accent margin around the record.
        val outer = size.minDimension * 0.37f
        val center = Offset(size.width * 0.5f, size.height * 0.5f)
        drawCircle(Color(0xFF151515), outer, center)
        // Five groove rings are drawn at 0.53, 0.62, 0.71, 0.80 and 0.89 of the disc radius,
        // between the label and the edge.
        for (i in 1..5) drawCircle(Color(0xFF303030), outer * (0.44f + i * 0.09f), center, style = Stroke(1.5f))
        // The label is the accent lightened by 0.25 per channel, clamped at 1 so bright channels
        // saturate instead of overflowing. Its radius is 28% of the disc.
        drawCircle(accent.copy(red = (accent.red + .25f).coerceAtMost(1f), green = (accent.green + .25f).coerceAtMost(1f), blue = (accent.blue + .25f).coerceAtMost(1f)), outer * 0.28f, center)
        // A small dark dot at the centre forms the spindle hole.
        drawCircle(Color(0xFF151515), outer * 0.045f, center)
    }
}
