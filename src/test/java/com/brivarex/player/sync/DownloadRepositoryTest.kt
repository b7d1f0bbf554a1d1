/*
 * Checks DownloadRepository against a MockWebServer. stage gets each track's ticket, builds the
 * request, downloads into <sha256>.part, checks it, and leaves <sha256>.mp3 before it calls the
 * activation callback. A part is resumed with a Range header, and a changed ticket, an overlong
 * body or too little space fails with IOException. collect deletes only the track files that
 * nothing references.
 */
package com.brivarex.player.sync

import com.brivarex.player.api.DownloadTicket
import com.brivarex.player.api.TrackManifest
import com.brivarex.player.branchOf
import com.brivarex.player.bytesOf
import com.brivarex.player.trackOf
import java.io.File
import java.io.IOException
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class DownloadRepositoryTest {
    @get:Rule val tmp = TemporaryFolder()
    private val server = MockWebServer()
    /**
     * Paths that aren't in the map get a 404.
     */
    private val served = mutableMapOf<String, MockResponse>()
    /**
     * Lazy, so the folder is made after the TemporaryFolder rule has set up its root.
     */
    private val root by lazy { tmp.newFolder("tracks") }
    private var activated = false

    @Before fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = served[request.path] ?: MockResponse().setResponseCode(404)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    @After fun stop() = server.shutdown()

    /**
     * The ticket's path is the track's hash, matching the keys in served, with its size and hash
     * taken from the track.
     */
    private fun ticket(t: TrackManifest) = DownloadTicket("/${t.sha256}", "2099-01-01T00:00:00Z", t.bytes, t.sha256)
    private val request = { t: DownloadTicket, offset: Long ->
        Request.Builder().url(server.url(t.url)).apply { if (offset > 0) header("Range", "bytes=$offset-") }.build()
    }
    private fun DownloadRepository.stageAll(tracks: List<TrackManifest>, tk: (TrackManifest) -> DownloadTicket = { ticket(it) }, progress: (Int, Int) -> Unit = { _, _ -> }) =
        runBlocking { stage(branchOf(mapOf("p" to tracks.map { it.id }), tracks), tk, request, progress) { activated = true } }

    @Test
    fun resumesAPartOnlyWhenTheServerSendsTheRange() {
        val d1 = bytesOf(100_000, 1); val t1 = trackOf("t1", d1)
        val d2 = bytesOf(50_000, 2); val t2 = trackOf("t2", d2)
        // t1's part is a true prefix of 40,000 bytes.
        File(root, "${t1.sha256}.part").writeBytes(d1.copyOf(40_000))
        // t2's part is 10,000 bytes of other data.
        File(root, "${t2.sha256}.part").writeBytes(bytesOf(10_000, 9))
        // For t1 the server honors the range with a 206 and sends the remaining 60,000 bytes.
        served["/${t1.sha256}"] = MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes 40000-99999/100000").setBody(Buffer().write(d1, 40_000, 60_000))
        // For t2 the server ignores the range and sends the whole file with a 200, so the junk
        // part must be thrown away.
        served["/${t2.sha256}"] = MockResponse().setBody(Buffer().write(d2))
        // Free space is exactly both track sizes plus 1 MiB, which is enough.
        val repo = DownloadRepository(root, OkHttpClient()) { 150_000L + 1_048_576 }
        val progress = mutableListOf<Pair<Int, Int>>()
        repo.stageAll(listOf(t1, t2)) { done, all -> progress += done to all }
        val ranges = List(2) { server.takeRequest() }.associate { it.path to it.getHeader("Range") }
        // Each request asks to resume from the length of its existing part.
        assertEquals(mapOf("/${t1.sha256}" to "bytes=40000-", "/${t2.sha256}" to "bytes=10000-"), ranges)
        assertArrayEquals(d1, repo.file(t1).readBytes())
        assertArrayEquals(d2, repo.file(t2).readBytes())
        // No .part file is left, only the finished tracks.
        assertEquals(setOf("${t1.sha256}.mp3", "${t2.sha256}.mp3"), root.list()!!.toSet())
        assertTrue(activated)
        assertEquals(2 to 2, progress.last())
        activated = false
        // A second stage with both tracks on disk sends no request and still activates.
        repo.stageAll(listOf(t1, t2))
        assertTrue(activated)
        assertEquals(2, server.requestCount)
    }

    @Test
    fun refusesChangedTicketsOverlongBodiesAndMissingSpace() {
        val data = bytesOf(30_000); val t = trackOf("t", data)
        served["/${t.sha256}"] = MockResponse().setBody(Buffer().write(data + bytesOf(10)))
        val repo = DownloadRepository(root, OkHttpClient())
        // A ticket whose hash differs from the track's is refused before any request.
        assertThrows(IOException::class.java) { repo.stageAll(listOf(t), { ticket(it).copy(sha256 = "0".repeat(64)) }) }
        assertThrows(IOException::class.java) { repo.stageAll(listOf(t), { ticket(it).copy(bytes = it.bytes + 1) }) }
        assertEquals(0, server.requestCount)
        // A body 10 bytes too long fails, and by then three requests have been made in all.
        assertThrows(IOException::class.java) { repo.stageAll(listOf(t)) }
        assertEquals(3, server.requestCount)
        // The failed download leaves nothing on disk, not even a part.
        assertEquals(emptyList<String>(), root.list()!!.toList())
        assertFalse(activated)
        // Track size plus 1,048,575 is one byte short of the 1 MiB margin.
        val full = DownloadRepository(root, OkHttpClient()) { t.bytes + 1_048_575 }
        assertThrows(IOException::class.java) { full.stageAll(listOf(t)) }
        assertEquals(3, server.requestCount)
        assertFalse(activated)
    }

    @Test
    fun collectKeepsReferencedPinnedAndForeignFiles() {
        val (a, b, c, d, e) = listOf("a", "b", "c", "d", "e").map { trackOf(it) }
        val names = listOf("${a.sha256}.mp3", "${b.sha256}.part", "${c.sha256}.mp3", "${d.sha256}.mp3", "${e.sha256}.mp3", "${e.sha256}.part", "keep.txt")
        names.forEach { File(root, it).writeText("x") }
        fun branch(t: TrackManifest) = branchOf(mapOf("p" to listOf(t.id)), listOf(t))
        // a and b come from the two branches, d is the pinned file and c is in the list of other
        // branches; only e is referenced by nothing.
        DownloadRepository(root, OkHttpClient()).collect(branch(a), branch(b), File(root, "${d.sha256}.mp3"), listOf(branch(c)))
        // Both of e's files are deleted, and keep.txt stays because it isn't a track file.
        assertEquals(names.toSet() - setOf("${e.sha256}.mp3", "${e.sha256}.part"), root.list()!!.toSet())
    }
}
