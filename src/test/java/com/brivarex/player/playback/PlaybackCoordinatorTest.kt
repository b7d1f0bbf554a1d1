/*
 * Checks how PlaybackCoordinator chooses playlists and tracks for one branch. It works from a
 * manifest, an offline grant and an optional restriction, and it takes a fake clock, a readiness
 * test and a callback that records every saved state. The tests cover the grant checks, manual
 * choices that expire, the wrap of the ordered queue, the passes of shuffle mode, and the rule
 * that a playlist with any missing track can't play.
 */
package com.brivarex.player.playback

import com.brivarex.player.api.BranchManifest
import com.brivarex.player.api.OfflineGrant
import com.brivarex.player.api.PlaylistManifest
import com.brivarex.player.api.SavedPlayback
import com.brivarex.player.at
import com.brivarex.player.branchOf
import com.brivarex.player.ruleOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PlaybackCoordinatorTest {
    /**
     * 09:30 on Jan 1 falls inside the grant from Jan 1 00:00 to Jan 2 00:00.
     */
    private var clock = at("2024-01-01T09:30:00Z")
    private val saved = mutableListOf<SavedPlayback>()
    /**
     * Track ids in this set fail the readiness test.
     */
    private var unready = emptySet<String>()

    private fun grantFor(branch: String = "b1") = OfflineGrant("acc", branch, "2024-01-01T00:00:00Z", "2024-01-02T00:00:00Z")

    /**
     * Every state the coordinator saves is appended to saved, so tests compare saved.last() with
     * what they expect.
     */
    private fun coordinator(m: BranchManifest) = PlaybackCoordinator({ clock }, { it.id !in unready }, { saved += it }).apply {
        manifest = m; grant = grantFor(); changeBranch("b1", "Shop")
    }

    @Test
    fun nothingPlaysWithoutAValidGrantForTheBranch() {
        val c = coordinator(branchOf(mapOf("p" to listOf("t1", "t2"))))
        assertEquals("t1", c.next()?.id)
        clock = at("2024-01-02T00:00:00Z")
        // The grant's end instant already counts as expired.
        assertNull(c.next())
        clock = at("2024-01-01T09:30:00Z")
        c.grant = grantFor("b2")
        assertNull(c.next())
        c.grant = null
        assertNull(c.selectedPlaylist())
        c.grant = grantFor("b2"); c.changeBranch("b2", "Other")
        assertNull(c.next())
        // Only t2 is unready, but the playlist has no other, so nothing plays, not even t1.
        c.grant = grantFor(); c.changeBranch("b1", "Shop"); unready = setOf("t2")
        assertNull(c.next())
    }

    @Test
    fun manualChoiceEndsAtManualUntil() {
        // Playlist m may be chosen manually from 09:00 to 10:00 on Mondays, and 2024-01-01 is a
        // Monday.
        val m = branchOf(mapOf("d" to listOf("t1"), "m" to listOf("t2", "t3")), availability = listOf(ruleOf("m", 540, 600, 1)))
        val c = coordinator(m)
        assertFalse(c.requestManual("ghost"))
        assertTrue(c.requestManual("m"))
        // The manual choice lasts until the end of the availability window, 10:00.
        assertEquals("2024-01-01T10:00:00Z", c.state.manualUntil)
        assertEquals(c.state, saved.last())
        // The window is widened to 11:00 after the choice, yet the choice still ends at 10:00 as
        // recorded.
        c.manifest = m.copy(availability = listOf(ruleOf("m", 540, 660, 1)))
        assertEquals("t2", c.next()?.id)
        clock = at("2024-01-01T09:59:59Z")
        assertEquals("m", c.selectedPlaylist())
        clock = at("2024-01-01T10:00:00Z")
        assertEquals("d", c.selectedPlaylist())
        // When the choice expires, the saved state loses its manual id.
        assertNull(saved.last().manualId)
        assertEquals("t1", c.next()?.id)
        clock = at("2024-01-01T11:00:00Z")
        // With the window now ending at 11:00, a request at 11:00 is outside it and refused.
        assertFalse(c.requestManual("m"))
        clock = at("2024-01-01T09:30:00Z"); unready = setOf("t3")
        // m holds t3, which is unready, so m can't be chosen.
        assertFalse(c.requestManual("m"))
    }

    @Test
    fun orderedQueueWrapsBothWaysAndContinuesFromAChosenTrack() {
        val c = coordinator(branchOf(mapOf("p" to listOf("t1", "t2", "t3", "t4"))))
        assertEquals("t1", c.next()?.id)
        // previous from the first track wraps around to the last one.
        assertEquals("t4", c.previous()?.id)
        assertEquals(listOf("t1", "t2"), List(2) { c.next()?.id })
        assertEquals("t1", c.previous()?.id)
        assertEquals("t3", c.requestTrack("p", "t3")?.id)
        assertEquals("t4", c.next()?.id)
        // peekNext shows t1 without moving on, and the next call to next then returns it.
        assertEquals("t1", c.peekNext()?.id)
        assertEquals("t1", c.next()?.id)
        assertEquals(SavedPlayback("b1", "Shop", "ORDERED", null, null, "t1", true), saved.last())
    }

    @Test
    fun shuffleNeverRepeatsTheLastTrackAtANewPass() {
        val c = coordinator(branchOf(mapOf("p" to listOf("t1", "t2", "t3"))))
        c.setMode(PlaybackMode.SHUFFLE)
        // Thirty passes over three tracks; each peek must match the track that next then returns.
        val plays = List(90) {
            val peek = c.peekNext()?.id
            c.next()!!.id.also { if (peek != null) assertEquals(peek, it) }
        }
        // Each pass of three plays every track once.
        plays.chunked(3).forEach { assertEquals(setOf("t1", "t2", "t3"), it.toSet()) }
        // No two plays in a row are the same, even where one pass ends and the next begins.
        plays.zipWithNext().forEach { (a, b) -> assertNotEquals(a, b) }
    }

    @Test
    fun restrictionMissingATrackMakesThePlaylistUnplayable() {
        // p is scheduled all day on every day, so the automatic choice is p.
        val m = branchOf(mapOf("d" to listOf("t3"), "p" to listOf("t1", "t2")), schedules = listOf(ruleOf("p", 0, 1440, 1, 2, 3, 4, 5, 6, 7)))
        val c = coordinator(m)
        assertEquals("p", c.selectedPlaylist())
        // The restriction drops t2 from p, so p can't play and the choice falls back to d.
        c.restriction = m.copy(playlists = listOf(PlaylistManifest("d", "d", listOf("t3")), PlaylistManifest("p", "p", listOf("t1"))))
        assertEquals("d", c.selectedPlaylist())
        assertFalse(c.requestManual("p"))
        assertNull(c.requestTrack("p", "t1"))
        assertEquals("t3", c.next()?.id)
    }
}
