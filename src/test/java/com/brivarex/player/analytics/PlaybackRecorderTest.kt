/*
 * Checks how PlaybackRecorder turns play and stop states into PlaybackEvent spans. The test owns
 * the monotonic elapsed time, the wall clock and the sink through the three lambdas, so it can
 * move time by hand. The expected spans show that times come from the clock read at the start plus
 * elapsed time, not from later clock readings.
 */
package com.brivarex.player.analytics

import com.brivarex.player.at
import org.junit.Assert.assertEquals
import org.junit.Test

class PlaybackRecorderTest {
    private var elapsed = 0L
    private var clock = at("2024-01-01T10:00:00Z")
    private val events = mutableListOf<PlaybackEvent>()
    /**
     * Elapsed milliseconds, wall clock and the event sink, in that order; events collects what the
     * recorder flushes.
     */
    private val recorder = PlaybackRecorder({ elapsed }, { clock }, { events += it })

    private fun span(account: String, branch: String, from: String, to: String) =
        listOf(account, "d", branch, "2024-01-01T${from}Z", "2024-01-01T${to}Z")
    private fun spans() = events.map { listOf(it.accountId, it.deviceId, it.branchId, it.startedAt, it.endedAt) }

    @Test
    fun spansAreCutAtOneMinuteAndFlushedOnBranchAccountChangeAndStop() {
        recorder.state(true, "a", "d", "b1")
        // A repeated playing state with nothing changed emits nothing, even 150 s later with the
        // clock moved an hour.
        elapsed = 150_000; clock = at("2024-01-01T11:00:00Z")
        recorder.state(true, "a", "d", "b1")
        assertEquals(0, events.size)
        // Stopping flushes the 150 s as 60 + 60 + 30, starting from 10:00 rather than the 11:00
        // clock.
        recorder.state(false, "a", "d", "b1")
        elapsed = 200_000
        recorder.state(false, "a", "d", "b1")
        // Playback restarts at elapsed 200 000 with the clock at 11:00; the branch change at 230
        // 000 flushes 30 s from 11:00.
        recorder.state(true, "a", "d", "b1")
        elapsed = 230_000; clock = at("2024-01-01T12:00:00Z")
        recorder.state(true, "a", "d", "b2")
        elapsed = 250_000
        // An account change flushes b2's 20 s and starts a2's span at the unchanged 12:00 clock.
        recorder.state(true, "a2", "d", "b2")
        elapsed = 260_000
        recorder.state(false, "a2", "d", "b2")
        // With no device id, 40 s of playing yield no span in the expected list.
        recorder.state(true, "a", null, "b1")
        elapsed = 300_000
        recorder.state(false, "a", null, "b1")
        assertEquals(
            listOf(
                span("a", "b1", "10:00:00", "10:01:00"), span("a", "b1", "10:01:00", "10:02:00"), span("a", "b1", "10:02:00", "10:02:30"),
                span("a", "b1", "11:00:00", "11:00:30"), span("a", "b2", "12:00:00", "12:00:20"), span("a2", "b2", "12:00:00", "12:00:10"),
            ),
            spans(),
        )
        // Every flushed event has its own id.
        assertEquals(events.size, events.map { it.id }.toSet().size)
    }

    @Test
    fun tickFlushesWithoutGaps() {
        recorder.state(true, "a", "d", "b1")
        elapsed = 45_000
        // Flushes the first 45 s; the second tick at the same elapsed time adds no empty span.
        recorder.tick()
        recorder.tick()
        elapsed = 90_000; clock = at("2024-01-01T10:30:00Z")
        // The new clock reading is ignored: the span runs 10:00:45 to 10:01:30 from elapsed time
        // alone.
        recorder.tick()
        elapsed = 190_000
        // The remaining 100 s split into 60 and 40, each span starting where the last ended.
        recorder.state(false, "a", "d", "b1")
        assertEquals(
            listOf(
                span("a", "b1", "10:00:00", "10:00:45"), span("a", "b1", "10:00:45", "10:01:30"),
                span("a", "b1", "10:01:30", "10:02:30"), span("a", "b1", "10:02:30", "10:03:10"),
            ),
            spans(),
        )
    }
}
