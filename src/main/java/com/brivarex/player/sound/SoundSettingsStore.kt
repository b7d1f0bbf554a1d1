/*
 * Loads the saved sound settings once, from private shared preferences, when the store is built.
 * It exposes them as a read-only StateFlow. Each update normalizes the value, publishes it, then
 * writes every field back under the keys it was read from.
 */
package com.brivarex.player.sound

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SoundSettingsStore(context: Context) {
    private val prefs = context.getSharedPreferences("sound_settings", Context.MODE_PRIVATE)
    private val state = MutableStateFlow(
        SoundSettings(
            eqEnabled = prefs.getBoolean("eq_enabled", false),
            gains = List(EqFrequencies.size) { prefs.getFloat("band_$it", 0f) },
            preset = prefs.getString("preset", "Flat") ?: "Flat",
            crossfadeSeconds = prefs.getInt("crossfade", 0),
            volumeLeveling = prefs.getBoolean("volume_leveling", true)
        ).normalized()
    )

    val settings: StateFlow<SoundSettings> = state.asStateFlow()

    fun update(value: SoundSettings) {
        // Normalizing here means subscribers and storage always see the same clamped value.
        val normalized = value.normalized()
        state.value = normalized
        prefs.edit()
            .putBoolean("eq_enabled", normalized.eqEnabled)
            .putString("preset", normalized.preset)
            .putInt("crossfade", normalized.crossfadeSeconds)
            .putBoolean("volume_leveling", normalized.volumeLeveling)
            .apply {
                // This is the Kotlin scope function, adding one float per band as band_0, band_1
                // and so on. The trailing apply() then saves the whole edit asynchronously.
                normalized.gains.forEachIndexed { index, gain ->
                    putFloat("band_$index", gain)
                }
            }.apply()
    }
}
