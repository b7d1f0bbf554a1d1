/*
 * Renders a two-page sound settings screen in Compose: a header with a back button and the page
 * title, then either the equalizer page or the playback and transitions page. The panel keeps no
 * settings state of its own. Every control builds a new SoundSettings with copy, withBand or
 * withPreset and hands it to onChange, so the caller must pass the updated value back in before
 * the UI reflects the change. EqCurve draws the band gains as a draggable curve and reports drags
 * through the same band-update path as the sliders.
 */
package com.brivarex.player.sound

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * Shared by the panel and the curve; Muted marks secondary text and anything disabled while the
 * equalizer is off.
 */
private val Green = Color(0xFF1ED760)
private val Muted = Color(0xFFB3B3B3)

/**
 * The children are emitted without a wrapping Column, so the caller's parent layout decides how
 * they stack.
 */
@Composable
fun SoundSettingsPanel(
    page: String,
    settings: SoundSettings,
    onChange: (SoundSettings) -> Unit,
    onBack: () -> Unit
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        TextButton(
            onClick = onBack,
            modifier = Modifier.semantics { contentDescription = "Back to settings" }
        ) { Icon(Icons.Rounded.ArrowBack, null) }
        Text(page, modifier = Modifier.weight(1f), fontSize = 22.sp, fontWeight = FontWeight.Bold)
    }
    // This is an exact, case-sensitive match; any other page string shows the transitions page.
    if (page == "Equalizer") {
        EqCurve(settings) { idx, gain -> onChange(settings.withBand(idx, gain)) }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Equalizer", fontSize = 20.sp)
                // The preset name is shown only while the equalizer is enabled.
                Text(if (settings.eqEnabled) settings.preset else "Off · default sound", color = Muted, fontSize = 13.sp)
            }
            Switch(
                checked = settings.eqEnabled,
                onCheckedChange = { onChange(settings.copy(eqEnabled = it)) },
                modifier = Modifier.semantics { contentDescription = "Enable equalizer" },
                colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = Green, uncheckedThumbColor = Muted, uncheckedTrackColor = Color(0xFF333333))
            )
        }
        Text("Adjust the curve or use a preset. Switch off to restore the original sound.", color = Muted, fontSize = 13.sp)
        // One row per band, so settings.gains must hold an entry for each of EqLabels or indexing
        // fails.
        for (idx in EqLabels.indices) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(EqLabels[idx], modifier = Modifier.width(52.dp), color = Muted, fontSize = 12.sp)
                // A range of -12..12 with 23 steps gives 25 stops, which is 1 dB apart. Rounding
                // in onValueChange also snaps the value, so 3.4 becomes 3.0. While the equalizer
                // is off the sliders are disabled but still show their gains.
                Slider(
                    value = settings.gains[idx],
                    onValueChange = { onChange(settings.withBand(idx, it.roundToInt().toFloat())) },
                    modifier = Modifier.weight(1f).semantics { contentDescription = "${EqLabels[idx]} equalizer band" },
                    enabled = settings.eqEnabled,
                    valueRange = -12f..12f,
                    steps = 23
                )
                // Only positive gains get an explicit plus sign; negatives carry their own minus,
                // and zero shows as "0 dB".
                Text("${if (settings.gains[idx] > 0f) "+" else ""}${settings.gains[idx].roundToInt()} dB", modifier = Modifier.width(42.dp), color = Muted, fontSize = 12.sp)
            }
        }
        Text("PRESETS", color = Muted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        // Rows follow the key order of EqPresets and ignore clicks while the equalizer is off.
        EqPresets.keys.forEach { name ->
            Row(
                Modifier.fillMaxWidth().heightIn(min = 52.dp).clickable(enabled = settings.eqEnabled) { onChange(settings.withPreset(name)) }.padding(vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Three cases: the selected preset while enabled is green, other presets while
                // enabled are white, and every preset while disabled is muted.
                Text(name, modifier = Modifier.weight(1f), color = if (settings.eqEnabled && settings.preset == name) Green else if (settings.eqEnabled) Color.White else Muted, fontSize = 18.sp)
                // The checkmark stays visible when the equalizer is off, so the stored preset
                // remains identifiable.
                if (settings.preset == name) Text("\u2713", color = if (settings.eqEnabled) Green else Muted)
            }
        }
    } else {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) { Text("Volume leveling", fontSize = 21.sp); Text("Balance the loudness of songs", color = Muted, fontSize = 13.sp) }
            Switch(checked = settings.volumeLeveling, onCheckedChange = { onChange(settings.copy(volumeLeveling = it)) }, modifier = Modifier.semantics { contentDescription = "Enable volume leveling" })
        }
        Spacer(Modifier.height(16.dp))
        Text("Track transitions", fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Crossfade", fontSize = 21.sp)
                // A value of 0 shows as "Off" rather than "0 seconds".
                Text(if (settings.crossfadeSeconds == 0) "Off" else "${settings.crossfadeSeconds} seconds", color = Green, fontSize = 14.sp)
            }
            // The button is enabled only when crossfade is above 0, and it resets crossfade to 0.
            TextButton(onClick = { onChange(settings.copy(crossfadeSeconds = 0)) }, enabled = settings.crossfadeSeconds > 0) { Text("OFF") }
        }
        Text("Fade and overlap songs in the same playlist for a smooth transition.", color = Muted, fontSize = 15.sp)
        // A range of 0..12 with 11 steps gives 13 whole-second stops, and roundToInt converts the
        // float to the Int field.
        Slider(
            value = settings.crossfadeSeconds.toFloat(),
            onValueChange = { onChange(settings.copy(crossfadeSeconds = it.roundToInt())) },
            modifier = Modifier.fillMaxWidth().semantics { contentDescription = "Crossfade duration" },
            valueRange = 0f..12f,
            steps = 11
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) { Text("0 sec", color = Muted); Text("12 sec", color = Muted) }
        Spacer(Modifier.height(12.dp))
        Text("0 seconds uses normal playback. For short songs, the overlap is shortened. Playlist changes finish the current song before switching.", color = Muted, fontSize = 13.sp)
    }
}

@Composable
private fun EqCurve(settings: SoundSettings, onBand: (Int, Float) -> Unit) {
    // The gesture coroutine restarts only when eqEnabled changes. Without this, a drag would keep
    // calling the first lambda, whose captured settings would be stale, so other edits would be
    // overwritten.
    val latestOnBand by rememberUpdatedState(onBand)
    // The band is chosen once at drag start and stays fixed for the whole drag, even if the finger
    // moves sideways.
    var activeBand by remember { mutableIntStateOf(0) }
    Canvas(Modifier.fillMaxWidth().height(190.dp)
        .semantics { contentDescription = "Equalizer curve" }
        .pointerInput(settings.eqEnabled) {
            if (settings.eqEnabled) {
                // The x mapping spreads six bands over the padded width: a touch at the left inset
                // gives band 0, one at the right inset gives band 5, and the exact middle gives
                // 2.5, which roundToInt takes to 3.
                detectDragGestures(
                    onDragStart = { point ->
                        // Pick the band nearest to the horizontal touch position
                        val pad = 18.dp.toPx()
                        activeBand = (((point.x - pad) / (size.width - pad * 2) * 5f)).roundToInt().coerceIn(0, 5)
                    }
                ) { change, _ ->
                    change.consume()
                    // Map the vertical position to a whole-dB gain between +12 (top) and -12 (bottom)
                    val y = change.position.y.coerceIn(20.dp.toPx(), size.height - 20.dp.toPx())
                    // For a 190 dp canvas the usable span is 150 dp. A touch at y = 20 dp gives
                    // +12, one at 95 dp gives 0, and one at 170 dp gives -12.
                    latestOnBand(activeBand, (12f - ((y - 20.dp.toPx()) / (size.height - 40.dp.toPx()) * 24f)).roundToInt().toFloat())
                }
            }
        }) {
        // These insets must match the ones used in the gesture mapping above, or touches would no
        // longer line up with the drawn points.
        val pad = 18.dp.toPx(); val top = 20.dp.toPx(); val bottom = size.height - top
        val color = if (settings.eqEnabled) Green else Muted
        // The x spacing divides by 5 and so assumes six gains. A gain of +12 sits at the top, 0 on
        // the midline, and -12 at the bottom; a gain of 6 lands a quarter of the way down.
        val points = settings.gains.mapIndexed { i, g -> Offset(pad + (size.width - pad * 2) * i / 5f, top + ((12f - g) / 24f) * (bottom - top)) }
        // Draws one faint vertical guide per band.
        points.forEach { drawLine(Color(0xFF292929), Offset(it.x, top), Offset(it.x, bottom), strokeWidth = 1.dp.toPx()) }
        // Draws the 0 dB reference line across the middle.
        drawLine(Color(0xFF333333), Offset(pad, (top + bottom) / 2), Offset(size.width - pad, (top + bottom) / 2), strokeWidth = 1.dp.toPx())
        // Reading points[0] requires at least one gain.
        val path = Path(); path.moveTo(points[0].x, points[0].y); points.drop(1).forEach { path.lineTo(it.x, it.y) }
        // Drops the curve down to the bottom edge and closes it, so the area under the curve can
        // be filled.
        val fill = Path().apply { addPath(path); lineTo(points.last().x, bottom); lineTo(points.first().x, bottom); close() }
        // The fill fades from 32% alpha at the top to transparent at the bottom.
        drawPath(fill, Brush.verticalGradient(listOf(color.copy(alpha = .32f), Color.Transparent), top, bottom))
        drawPath(path, color, style = Stroke(width = 3.dp.toPx()))
        points.forEach { drawCircle(if (settings.eqEnabled) Color.White else Muted, 5.dp.toPx(), it) }
    }
    Row(Modifier.fillMaxWidth()) {
        // Each label gets an equal share of the width and is limited to one line.
        EqLabels.forEach { Text(it, modifier = Modifier.weight(1f), color = Muted, fontSize = 10.sp, maxLines = 1) }
    }
}
