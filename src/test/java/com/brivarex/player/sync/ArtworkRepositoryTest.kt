/*
 * Checks that ArtworkRepository.sync fetches each track's cover and keeps it as <sha256>.jpg only
 * when the bytes hash to the manifest's value. A cover already stored is not fetched again.
 */
package com.brivarex.player.sync

import com.brivarex.player.api.ArtworkManifest
import com.brivarex.player.api.TrackManifest
import com.brivarex.player.bytesOf
import com.brivarex.player.sha256Of
import com.brivarex.player.trackOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ArtworkRepositoryTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun keepsOnlyCoversWhoseHashMatches() {
        val good = bytesOf(2_000, 1); val bad = bytesOf(2_000, 2)
        val ok = trackOf("ok").copy(artwork = ArtworkManifest(sha256Of(good), 2_000))
        // The expected hash is of seed 3, but the fetch returns seed 2, so the hash can't match.
        val wrong = trackOf("wrong").copy(artwork = ArtworkManifest(sha256Of(bytesOf(2_000, 3)), 2_000))
        val repo = ArtworkRepository(tmp.root)
        var fetches = 0
        val fetch = { t: TrackManifest -> fetches++; if (t.id == "ok") good else bad }
        runBlocking { repo.sync(listOf(ok, wrong), fetch) }
        assertArrayEquals(good, repo.file(ok)!!.readBytes())
        assertNull(repo.file(wrong))
        // The cover that failed the check leaves no file behind.
        assertEquals(listOf("${ok.artwork!!.sha256}.jpg"), tmp.root.list()!!.toList())
        runBlocking { repo.sync(listOf(ok), fetch) }
        // The second sync fetches nothing, because the verified cover is already on disk.
        assertEquals(2, fetches)
    }
}
