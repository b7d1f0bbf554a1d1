/*
 * Checks playableManifest. It keeps each playlist of the next manifest whose tracks are all
 * verified. Otherwise it falls back to the previous manifest's playlist with the same id if that
 * one is fully verified, and drops the playlist if not. The result holds only the tracks of the
 * playlists it kept.
 */
package com.brivarex.player.sync

import com.brivarex.player.branchOf
import com.brivarex.player.trackOf
import org.junit.Assert.assertEquals
import org.junit.Test

class PlayableManifestTest {
    @Test
    fun keepsCompletePlaylistsAndFallsBackToAFullyVerifiedPreviousVersion() {
        val (t1, t2, t3, t4, t5) = listOf("t1", "t2", "t3", "t4", "t5").map { trackOf(it) }
        val t6new = trackOf("t6", "t6-new".toByteArray()); val t6old = trackOf("t6", "t6-old".toByteArray())
        val next = branchOf(
            mapOf("A" to listOf("t1", "t2"), "B" to listOf("t3"), "C" to listOf("t3", "t1"), "D" to listOf("t3"), "E" to listOf("t6")),
            listOf(t1, t2, t3, t6new),
        )
        val previous = branchOf(mapOf("B" to listOf("t4"), "C" to listOf("t5"), "E" to listOf("t6")), listOf(t4, t5, t6old))
        // A is kept from next, and B falls back to t4. C's fallback needs t5, which isn't
        // verified, and D has no fallback, so both are dropped. E falls back to t6old, because
        // t6new's hash isn't verified.
        val result = playableManifest(next, previous, setOf(t1, t2, t4, t6old).map { it.sha256 }.toSet())
        assertEquals(
            next.copy(playlists = listOf(next.playlists[0], previous.playlists[0], previous.playlists[2]), tracks = listOf(t1, t2, t4, t6old)),
            result,
        )
        // With no previous manifest and nothing verified, every playlist and track is dropped.
        assertEquals(next.copy(playlists = emptyList(), tracks = emptyList()), playableManifest(next, null, emptySet()))
    }
}
