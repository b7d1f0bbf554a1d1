/*
 * Checks Crossfade.duration and the equal-power volume curve that Crossfade.volumes gives over a
 * fade.
 */
package com.brivarex.player.sound

import org.junit.Assert.assertEquals
import org.junit.Test

class CrossfadeTest {
    @Test
    fun durationIsCappedAtHalfOfEachTrackAndTwelveSeconds() {
        // 8 s is capped at half of the 10 s incoming track, which is 5 s.
        assertEquals(5_000L, Crossfade.duration(8, 60_000, 10_000))
        assertEquals(2_000L, Crossfade.duration(5, 4_000, 60_000))
        // 20 s is capped at 12 s.
        assertEquals(12_000L, Crossfade.duration(20, 600_000, 600_000))
        // A negative setting or a negative track length gives no fade.
        assertEquals(0L, Crossfade.duration(-3, 600_000, 600_000))
        assertEquals(0L, Crossfade.duration(6, -10, 600_000))
    }

    @Test
    fun volumesRunFromOutgoingToIncomingAtEqualPower() {
        assertEquals(FadeVolumes(1f, 0f), Crossfade.volumes(0, 4_000))
        assertEquals(FadeVolumes(0f, 1f), Crossfade.volumes(4_000, 4_000))
        // A fade of zero length goes straight to the incoming track.
        assertEquals(FadeVolumes(0f, 1f), Crossfade.volumes(5, 0))
        val mid = Crossfade.volumes(2_000, 4_000)
        assertEquals(0.7071f, mid.outgoing, 1e-3f)
        assertEquals(0.7071f, mid.incoming, 1e-3f)
        val early = Crossfade.volumes(1_000, 4_000)
        // At any point, the squares of the two volumes add up to 1.
        assertEquals(1f, early.outgoing * early.outgoing + early.incoming * early.incoming, 1e-4f)
        assertEquals(true, early.outgoing > early.incoming)
    }
}
