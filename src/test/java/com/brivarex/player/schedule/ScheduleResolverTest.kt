/*
 * Checks ScheduleResolver on a branch in Europe/Berlin. automatic picks the playlist whose
 * schedule rule covers the branch's local time, and falls back to def when none does. allowed
 * tells whether a playlist may play at a given instant, under its schedule or its availability
 * rules. allowedUntil gives the instant at which that permission ends.
 */
package com.brivarex.player.schedule

import com.brivarex.player.at
import com.brivarex.player.branchOf
import com.brivarex.player.ruleOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ScheduleResolverTest {
    // Europe/Berlin is UTC+1 in January; 2024-01-01 is a Monday.
    private val m = branchOf(
        listOf("def", "night", "day", "sun", "avail").associateWith { listOf("t-$it") },
        schedules = listOf(ruleOf("night", 1320, 120, 5), ruleOf("day", 540, 1020, 1, 2, 3, 4, 5), ruleOf("sun", 1380, 60, 7)),
        availability = listOf(ruleOf("avail", 540, 1020, 6), ruleOf("day", 1020, 1140, 1)),
        timezone = "Europe/Berlin",
    )

    private fun auto(s: String) = ScheduleResolver.automatic(m, at(s))

    @Test
    fun automaticReadsLocalTimeCrossesMidnightAndFallsBackToDefault() {
        assertEquals("night", auto("2024-01-05T22:30:00Z"))
        // 00:30Z on Saturday is 01:30 in Berlin, still inside Friday's night window.
        assertEquals("night", auto("2024-01-06T00:30:00Z"))
        // 01:00Z is 02:00 in Berlin, where the window ends, since the end is exclusive.
        assertEquals("def", auto("2024-01-06T01:00:00Z"))
        // 01:00 local on Friday would belong to Thursday's night window, and there is no rule for
        // Thursday.
        assertEquals("def", auto("2024-01-05T00:00:00Z"))
        assertEquals("day", auto("2024-01-01T08:30:00Z"))
        // 23:30Z on Dec 31 is Monday 00:30 in Berlin, inside Sunday's window from 23:00 to 01:00.
        assertEquals("sun", auto("2023-12-31T23:30:00Z"))
        // avail has only an availability rule, so the automatic choice never picks it.
        assertEquals("def", auto("2024-01-06T10:00:00Z"))
        assertEquals("def", auto("2024-01-01T16:30:00Z"))
        assertTrue(ScheduleResolver.allowed(m, "avail", at("2024-01-06T10:00:00Z")))
        // At 17:30 local the day schedule is over, but day's Monday availability from 17:00 to
        // 19:00 still allows it.
        assertTrue(ScheduleResolver.allowed(m, "day", at("2024-01-01T16:30:00Z")))
        assertFalse(ScheduleResolver.allowed(m, "avail", at("2024-01-06T17:30:00Z")))
        assertFalse(ScheduleResolver.allowed(m, "ghost", at("2024-01-06T10:00:00Z")))
    }

    @Test
    fun allowedUntilEndsAtTheWindowEnd() {
        // def has no rules, so there is no end.
        assertNull(ScheduleResolver.allowedUntil(m, "def", at("2024-01-06T10:00:00Z")))
        // The night window ends at 02:00 local, which is 01:00Z.
        assertEquals(at("2024-01-06T01:00:00Z"), ScheduleResolver.allowedUntil(m, "night", at("2024-01-05T22:30:00Z")))
        assertEquals(at("2024-01-06T16:00:00Z"), ScheduleResolver.allowedUntil(m, "avail", at("2024-01-06T10:00:45Z")))
        // At 09:30 local the schedule from 09:00 to 17:00 runs straight into the availability from
        // 17:00 to 19:00, so permission ends at 19:00 local, 18:00Z.
        assertEquals(at("2024-01-01T18:00:00Z"), ScheduleResolver.allowedUntil(m, "day", at("2024-01-01T08:30:20Z")))
        // Outside any window the result is the given instant itself.
        assertEquals(at("2024-01-06T02:00:30Z"), ScheduleResolver.allowedUntil(m, "night", at("2024-01-06T02:00:30Z")))
    }
}
