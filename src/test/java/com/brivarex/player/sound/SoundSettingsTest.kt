/*
 * Checks SoundSettings.normalized and the copies that withPreset and withBand build, each of them
 * normalized.
 */
package com.brivarex.player.sound

import org.junit.Assert.assertEquals
import org.junit.Test

class SoundSettingsTest {
    @Test
    fun normalizedClampsPadsAndNamesUnknownPresetsCustom() {
        val s = SoundSettings(gains = listOf(15f, -20f, Float.NaN, 3f), preset = "Weird", crossfadeSeconds = 30).normalized()
        // Gains are clamped to ±12, NaN becomes 0, and the list is padded to six bands.
        assertEquals(listOf(12f, -12f, 0f, 3f, 0f, 0f), s.gains)
        assertEquals("Custom", s.preset)
        assertEquals(12, s.crossfadeSeconds)
        // Crossfade seconds are clamped to between 0 and 12.
        assertEquals(0, SoundSettings(crossfadeSeconds = -1).normalized().crossfadeSeconds)
    }

    @Test
    fun presetsAndBandsBuildNormalizedCopies() {
        val rock = SoundSettings().withPreset("Rock")
        assertEquals(SoundSettings(gains = EqPresets["Rock"]!!, preset = "Rock"), rock)
        // An unknown preset name leaves the settings unchanged.
        assertEquals(rock, rock.withPreset("Nope"))
        // Changing a band marks the preset Custom, and 20 is clamped to 12.
        assertEquals(SoundSettings(gains = listOf(4f, 12f, -1f, -1f, 2f, 4f), preset = "Custom"), rock.withBand(1, 20f))
        // A band index out of range changes no gain but still marks the preset Custom.
        assertEquals(rock.copy(preset = "Custom"), rock.withBand(9, 5f))
        // A one-band list is padded to six before band 2 is set, and -40 is clamped to -12.
        assertEquals(listOf(0f, 0f, -12f, 0f, 0f, 0f), SoundSettings(gains = listOf(0f)).withBand(2, -40f).gains)
    }
}
