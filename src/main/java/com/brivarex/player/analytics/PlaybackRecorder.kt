/*
 * Cuts playback into PlaybackEvent records of at most one minute each, handed to save. state opens
 * a span and flushes it when the account or branch changes or playback stops, while tick flushes
 * without ending it. Lengths come from elapsed, and wall times are the span start plus offsets.
 */
package com.brivarex.player.analytics

import java.time.Instant
import java.util.UUID

class PlaybackRecorder(
    private val elapsed: () -> Long,
    private val now: () -> Instant,
    private val save: (PlaybackEvent) -> Unit,
    ) {
    private var account: String? = null
    private var device: String? = null
    private var branch: String? = null
    private var start: Instant? = null
    /**
     * Elapsed reading that matches start; the span's length is measured from it.
     */
    private var anchor: Long = 0

    fun state(playing: Boolean, accountId: String?, deviceId: String?, branchId: String?) {
        // Flushing before the fields are overwritten saves the old span under its own identifiers.
        if (account != accountId || branch != branchId || !playing) flush()
        if (!playing || accountId == null || deviceId == null || branchId.isNullOrEmpty()) {
            account = null
            device = null
            branch = null
            start = null
            return
        }
        account = accountId
        device = deviceId
        branch = branchId
        if (start == null) {
            start = now()
            anchor = elapsed()
        }
    }

    fun tick() = flush(continuePlaying = true)

    private fun flush(continuePlaying: Boolean = false) {
        val beginning = start ?: return
        val total = (elapsed() - anchor).coerceAtLeast(0)
        var offset = 0L
        // Split the played span into events of at most one minute each.
        while (total > 0 && offset < total) {
            // For example, a total of 150000 ms saves 0–60000, 60000–120000 and 120000–150000.
            val end = minOf(offset + 60_000, total)
            save(
                PlaybackEvent(
                    UUID.randomUUID().toString(),
                    account!!,
                    device!!,
                    branch!!,
                    beginning.plusMillis(offset).toString(),
                    beginning.plusMillis(end).toString(),
                ),
            )
            offset = end
        }
        if (continuePlaying) {
            // The next span begins where the saved ones ended, so repeated ticks leave no gaps or
            // overlaps.
            start = beginning.plusMillis(total)
            anchor = elapsed()
        } else {
            start = null
        }
    }
}
