/*
 * Runs PlayerApi against a MockWebServer on a loopback port with a token supplier that always
 * returns "tok". Queued responses are served in order, one per call, and takeRequest shows what
 * the client sent.
 */
package com.brivarex.player.api

import com.brivarex.player.analytics.PlaybackEvent
import java.net.InetAddress
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class PlayerApiTest {
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
    private val api = PlayerApi(server.url("/").toString(), { "tok" })

    @After fun stop() = server.shutdown()

    @Test
    fun errorRepliesBecomeApiExceptionsWithTheirStatus() {
        // The first call gets 403 and the second 503; both must surface as ApiException carrying
        // that status.
        server.enqueue(MockResponse().setResponseCode(403).setBody("""{"error":"forbidden"}"""))
        server.enqueue(MockResponse().setResponseCode(503).setBody("down"))
        assertEquals(403, assertThrows(ApiException::class.java) { api.branches() }.status)
        assertEquals(503, assertThrows(ApiException::class.java) { api.refresh() }.status)
    }

    @Test
    fun uploadPlaybackSendsEachEventId() {
        val events = listOf("e1", "e2").map { PlaybackEvent(it, "a", "d", "b", "2024-01-01T10:00:00Z", "2024-01-01T10:01:00Z") }
        // The reply names one accepted and one rejected id; the client must map it to
        // PlaybackUploadResult with the rejection's reason.
        server.enqueue(MockResponse().setBody("""{"accepted":["e1"],"rejected":[{"id":"e2","reason":"late"}]}"""))
        assertEquals(PlaybackUploadResult(listOf("e1"), listOf(PlaybackRejection("e2", "late"))), api.uploadPlayback(events))
        val request = server.takeRequest()
        assertEquals("/api/v1/player/playback", request.path)
        assertEquals("Bearer tok", request.getHeader("Authorization"))
        // The request body is parsed back to check that events go in one array, in the order
        // given, each with its id.
        val sent = json.parseToJsonElement(request.body.readUtf8()).jsonObject["events"]!!.jsonArray
        assertEquals(listOf("e1", "e2"), sent.map { it.jsonObject["id"]!!.jsonPrimitive.content })
    }
}
