/*
 * Holds the sound options as an immutable value and keeps it in bounds. normalized clamps every
 * field into its allowed range, and withPreset and withBand build copies that always pass through
 * it. The band gains line up by index with EqFrequencies and EqLabels, and each EqPresets entry
 * gives one gain per band in that order.
 */
package com.brivarex.player.sound

val EqFrequencies = listOf(60, 150, 400, 1_000, 2_400, 15_000)

val EqLabels = listOf("60 Hz", "150 Hz", "400 Hz", "1 kHz", "2.4 kHz", "15 kHz")

data class SoundSettings(
    val eqEnabled: Boolean = false,
    val gains: List<Float> = List(EqFrequencies.size) { 0f },
    val preset: String = "Flat",
    val crossfadeSeconds: Int = 0,
    val volumeLeveling: Boolean = true
) {
    fun normalized(): SoundSettings = copy(
        gains = List(EqFrequencies.size) {
            // Pads or trims the list to one gain per frequency. A missing, NaN or infinite gain
            // becomes 0, and the rest clamp to ±12, so 15f becomes 12f.
            gains.getOrNull(it)?.takeIf(Float::isFinite)?.coerceIn(-12f, 12f) ?: 0f
        },
        crossfadeSeconds = crossfadeSeconds.coerceIn(0, 12),
        preset = preset.takeIf { it in EqPresets || it == "Custom" } ?: "Custom"
    )

    fun withPreset(name: String): SoundSettings {
        // An unknown name keeps both the current gains and the current preset, so the call only
        // re-normalizes.
        val values = EqPresets[name] ?: gains
        return copy(gains = values, preset = name.takeIf { it in EqPresets } ?: preset)
            .normalized()
    }

    fun withBand(index: Int, value: Float): SoundSettings {
        // Normalizing first guarantees one entry per band. An index outside the band range changes
        // no gain but still marks the preset as Custom.
        val updated = normalized().gains.mapIndexed { band, gain ->
            if (band == index) value else gain
        }
        return copy(gains = updated, preset = "Custom").normalized()
    }
}

val EqPresets = linkedMapOf(
    "Acoustic" to listOf(4f, 2f, 0f, 1f, 3f, 2f),
    "Bass Booster" to listOf(6f, 4f, 2f, 0f, 0f, 0f),
    "Bass Reducer" to listOf(-6f, -4f, -2f, 0f, 0f, 0f),
    "Classical" to listOf(3f, 2f, -1f, -1f, 2f, 3f),
    "Dance" to listOf(5f, 3f, 0f, 1f, 3f, 1f),
    "Deep" to listOf(5f, 3f, 1f, -1f, -2f, -3f),
    "Electronic" to listOf(4f, 2f, 0f, 2f, 1f, 3f),
    "Flat" to listOf(0f, 0f, 0f, 0f, 0f, 0f),
    "Hip-Hop" to listOf(5f, 4f, 1f, -1f, 1f, 2f),
    "Jazz" to listOf(3f, 1f, -1f, 1f, 2f, 3f),
    "Latin" to listOf(2f, 1f, 0f, 1f, 2f, 2f),
    "Loudness" to listOf(4f, 2f, -1f, -1f, 2f, 4f),
    "Lounge" to listOf(3f, 2f, 0f, -1f, 1f, 2f),
    "Piano" to listOf(0f, 1f, 2f, 2f, 1f, 0f),
    "Pop" to listOf(-1f, 1f, 3f, 3f, 1f, -1f),
    "R&B" to listOf(4f, 3f, 0f, 1f, 2f, 2f),
    "Rock" to listOf(4f, 2f, -1f, -1f, 2f, 4f),
    "Small Speakers" to listOf(-3f, 0f, 3f, 2f, 1f, 0f)
)
