/*
 * Computes crossfade length and equal-power volume curves for the outgoing and incoming tracks.
 */
package com.brivarex.player.sound

import kotlin.math.cos
import kotlin.math.sin

object Crossfade {
    /**
     * Caps the requested 0–12 s at half of each track, so 8 s with a 10 s incoming track gives
     * 5000 ms.
     */
    fun duration(seconds: Int, outgoingMs: Long, incomingMs: Long): Long =
        (seconds.coerceIn(0, 12) * 1_000L)
            .coerceAtMost((outgoingMs.coerceAtLeast(0) / 2).coerceAtMost(incomingMs.coerceAtLeast(0) / 2))

    fun volumes(elapsedMs: Long, durationMs: Long): FadeVolumes {
        if (elapsedMs >= durationMs) return FadeVolumes(0f, 1f)
        if (elapsedMs <= 0) return FadeVolumes(1f, 0f)
        val angle = (elapsedMs.toDouble() / durationMs) * Math.PI / 2
        return FadeVolumes(cos(angle).toFloat(), sin(angle).toFloat())
    }
}
