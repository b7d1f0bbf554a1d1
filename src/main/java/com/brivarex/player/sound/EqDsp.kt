/*
 * Six-band peaking equalizer built from biquad filters, with a separate set per channel. configure
 * rebuilds every filter from normalized settings, which also clears their memory. process then
 * runs each sample through its channel's bands in order.
 */
package com.brivarex.player.sound

import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

class EqDsp(private val sampleRate: Int, private val channels: Int) {
    private var preamp = 1.0
    private var enabled = false
    private var filters = Array(channels) { Array(EqFrequencies.size) { Filter() } }

    fun configure(value: SoundSettings) {
        val s = value.normalized()
        enabled = s.eqEnabled && s.gains.any { it != 0f }
        // Lower the input by the largest boost among bands below Nyquist to avoid clipping.
        val reduction = s.gains.filterIndexed { i, _ -> EqFrequencies[i] < sampleRate * 0.49 }
            .maxOrNull() ?: 0f
        // A largest boost of 6 dB gives a preamp of about 0.501. Settings with only cuts leave it
        // at 1.0.
        preamp = 10.0.pow(-reduction.coerceAtLeast(0f) / 20.0)
        filters = Array(channels) { channel ->
            Array(EqFrequencies.size) { band ->
                val gain = s.gains[band]
                val frequency = EqFrequencies[band]
                // Flat bands, and bands at or above 49% of the sample rate, get the identity
                // filter, whose default coefficients pass input through unchanged.
                if (gain == 0f || frequency >= sampleRate * 0.49) Filter() else {
                    // Peaking EQ biquad.
                    val amplitude = 10.0.pow(gain / 40.0)
                    val omega = 2.0 * Math.PI * frequency / sampleRate
                    // The divisor 0.8 is the filter's Q, which sets the bandwidth of each band.
                    val alpha = sin(omega) / (2.0 * 0.8)
                    val a0 = 1.0 + alpha / amplitude
                    Filter(
                        (1.0 + alpha * amplitude) / a0,
                        -2.0 * cos(omega) / a0,
                        (1.0 - alpha * amplitude) / a0,
                        -2.0 * cos(omega) / a0,
                        (1.0 - alpha / amplitude) / a0,
                    )
                }
            }
        }
    }

    fun process(value: Double, channel: Int): Double {
        if (!enabled) return value
        var output = value * preamp
        for (filter in filters[channel]) output = filter.run(output)
        // Clamping keeps the result in the normalized range that the caller converts back to
        // 16-bit.
        return output.coerceIn(-1.0, 1.0)
    }

    private data class Filter(
        val b0: Double = 1.0, val b1: Double = 0.0, val b2: Double = 0.0,
        val a1: Double = 0.0, val a2: Double = 0.0,
        var z1: Double = 0.0, var z2: Double = 0.0,
    ) {
        /**
         * Transposed direct form II: z1 and z2 carry state between samples, so each channel needs
         * its own Filter instances.
         */
        fun run(x: Double): Double { val y = b0 * x + z1; z1 = b1 * x - a1 * y + z2; z2 = b2 * x - a2 * y; return y }
    }
}
