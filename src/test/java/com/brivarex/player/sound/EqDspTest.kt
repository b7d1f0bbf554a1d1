/*
 * Checks EqDsp, which filters one sample at a time for a given channel. A helper feeds a 10 kHz
 * sine and measures the gain it settles to. It also checks that a second channel fed silence stays
 * silent.
 */
package com.brivarex.player.sound

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Test

class EqDspTest {
    // Output/input peak ratio over the second half of a 10 kHz tone on channel 0, and the peak of channel 1 fed silence.
    private fun gain(dsp: EqDsp, rate: Int = 48_000, channels: Int = 1): Pair<Double, Double> {
        var inPeak = 0.0; var outPeak = 0.0; var other = 0.0
        // 4,800 samples is 100 ms at 48 kHz, and only the second half is measured, once the
        // filters have settled.
        for (i in 0 until 4_800) {
            val x = 0.5 * sin(2 * PI * 10_000 * i / rate)
            val out = dsp.process(x, 0)
            // Channel 1 is fed between the samples of channel 0, so any state leaking from one
            // channel into the other would show here.
            if (channels > 1) other = maxOf(other, abs(dsp.process(0.0, 1)))
            if (i >= 2_400) { inPeak = maxOf(inPeak, abs(x)); outPeak = maxOf(outPeak, abs(out)) }
        }
        return outPeak / inPeak to other
    }

    private fun eq(vararg gains: Float, rate: Int = 48_000, channels: Int = 1, on: Boolean = true) =
        EqDsp(rate, channels).apply { configure(SoundSettings(eqEnabled = on, gains = gains.toList())) }

    @Test
    fun boostsLowerThePreampAndCutsDoNot() {
        // With the EQ off, the output is exactly the input.
        assertEquals(1.0, gain(eq(6f, on = false)).first, 1e-12)
        // A single +6 dB band leaves the 10 kHz tone with the 6 dB preamp drop, 10^(-6/20), about
        // 0.501.
        assertEquals(0.501, gain(eq(6f)).first, 0.02)
        // The +12 dB top band lowers the preamp by 12 dB and lifts 10 kHz back by about as much,
        // while the five cuts add no preamp change.
        assertEquals(0.99, gain(eq(-12f, -12f, -12f, -12f, -12f, 12f, rate = 22_050), 22_050).first, 0.02)
        val (boosted, silent) = gain(eq(6f, channels = 2), channels = 2)
        assertEquals(0.501, boosted, 0.02)
        // The silent channel stays exactly zero.
        assertEquals(0.0, silent, 0.0)
    }
}
