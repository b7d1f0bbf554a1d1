/*
 * Runs PlayerStore on the Robolectric application and reads its records table directly to check
 * which keys a call leaves, moves or deletes. The database is closed after each test.
 */
package com.brivarex.player.data

import androidx.test.core.app.ApplicationProvider
import com.brivarex.player.analytics.PlaybackEvent
import com.brivarex.player.api.SavedPlayback
import java.time.Instant
import java.time.temporal.ChronoUnit.DAYS
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerStoreTest {
    private val store = PlayerStore(ApplicationProvider.getApplicationContext())
    /**
     * Underscore and percent are SQL LIKE wildcards, so a pattern match on "a_b" would also catch
     * "axb".
     */
    private val accounts = listOf("a_b", "a%b", "axb")

    @After fun close() = store.database.close()

    /**
     * Start and end are the same instant, daysAgo days before now.
     */
    private fun event(id: String, account: String, daysAgo: Long = 1) = Instant.now().minus(daysAgo, DAYS).toString()
        .let { PlaybackEvent(id, account, "d", "b", it, it) }

    @Test
    fun accountPrefixesMatchLiterally() = runBlocking {
        val events = accounts.map { event("e-$it", it) }
        events.forEach { store.enqueue(it) }
        accounts.forEach { store.savePlayback(it, SavedPlayback(branchId = "b-$it")) }
        assertEquals(events, accounts.map { store.pending(it).single() })
        // Clearing "a_b" must reset only that account's playback; the queued events of every
        // account, "a_b" included, stay pending.
        store.clearAccount("a_b")
        assertEquals(listOf(SavedPlayback(), SavedPlayback(branchId = "b-a%b"), SavedPlayback(branchId = "b-axb")), accounts.map { store.playback(it) })
        assertEquals(events, accounts.map { store.pending(it).single() })
    }

    @Test
    fun pendingDropsOldEventsAndRejectLeavesTheQueue() = runBlocking {
        // Thirty-two days old is dropped from pending and thirty is kept.
        val old = event("old", "a", 32); val fresh = event("fresh", "a", 30); val bad = event("bad", "a")
        listOf(old, fresh, bad).forEach { store.enqueue(it) }
        store.reject(bad, "late")
        assertEquals(listOf(fresh), store.pending("a"))
        // Old events are deleted from the records, while a rejected one moves under
        // rejectedTelemetry with its reason.
        assertNull(store.database.records().get("telemetry/a/old"))
        assertEquals("late", store.database.records().get("rejectedTelemetry/a/bad")?.value)
    }
}
