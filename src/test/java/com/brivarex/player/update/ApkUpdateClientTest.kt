/*
 * Checks ApkUpdateClient against a MockWebServer. latest reads the release metadata at
 * /api/android-release and returns it only when its versionCode is above the given one. It rejects
 * metadata whose url names another version and bodies over 8,192 bytes. download keeps the file as
 * store-player-update.apk only when its hash matches.
 */
package com.brivarex.player.update

import com.brivarex.player.bytesOf
import com.brivarex.player.sha256Of
import java.io.IOException
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ApkUpdateClientTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * The server is started here, so its url is ready when the client is built.
     */
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
    private val client = ApkUpdateClient(server.url("/"))
    private val apk = bytesOf(40_000)
    /**
     * versionCode 5, and the url names the same version, 1.2.3.
     */
    private val release = ApkRelease("1.2.3", 5, "/downloads/store-player-1.2.3-preview.apk", sha256Of(apk), apk.size.toLong())

    @After fun stop() = server.shutdown()

    private fun meta(r: ApkRelease, size: Int = 0): String {
        val body = """{"version":"${r.version}","versionCode":${r.versionCode},"url":"${r.url}","sha256":"${r.sha256}","bytes":${r.bytes}}"""
        // Spaces pad the JSON to exactly size characters and keep it valid.
        return body.padEnd(size)
    }

    @Test
    fun metadataMustMatchItsVersionAndStayUnderTheLimit() = runBlocking {
        listOf(meta(release), meta(release), meta(release.copy(url = "/downloads/store-player-1.2.4-preview.apk")), meta(release, 8_192), meta(release, 8_193))
            .forEach { server.enqueue(MockResponse().setBody(it)) }
        assertEquals(release, client.latest(4))
        // The same versionCode as the one installed counts as no update.
        assertNull(client.latest(5))
        // The third body's url names 1.2.4, which doesn't match version 1.2.3.
        assertThrows(IOException::class.java) { runBlocking { client.latest(4) } }
        // A body of exactly 8,192 bytes is accepted, while the next, of 8,193, is refused.
        assertEquals(release, client.latest(4))
        assertThrows(IOException::class.java) { runBlocking { client.latest(4) } }
        assertEquals("/api/android-release", server.takeRequest().path)
    }

    @Test
    fun downloadKeepsOnlyAVerifiedApk() = runBlocking {
        val dir = tmp.newFolder("updates")
        // The first body has the right length but other bytes, so its hash fails.
        server.enqueue(MockResponse().setBody(Buffer().write(bytesOf(40_000, 7))))
        server.enqueue(MockResponse().setBody(Buffer().write(apk)))
        assertThrows(IOException::class.java) { runBlocking { client.download(release, dir) {} } }
        // The failed download leaves nothing in the folder.
        assertEquals(0, dir.list()!!.size)
        val file = client.download(release, dir) {}
        assertEquals("store-player-update.apk", file.name)
        assertArrayEquals(apk, file.readBytes())
        assertEquals(listOf(file.name), dir.list()!!.toList())
        // The second request went to the release's own url.
        assertEquals(release.url, List(2) { server.takeRequest() }.last().path)
    }
}
