/*
 * Wraps the player backend's HTTP endpoints on top of OkHttp. Every endpoint call goes through
 * request, which builds a URL under origin plus /api/v1, attaches a bearer token when the supplier
 * returns one, and throws ApiException for failed statuses. Successful bodies are decoded from
 * JSON into result types, and each method closes its response itself. File downloads are only
 * built as requests here, so the caller executes them and can resume through a Range header.
 */
package com.brivarex.player.api

import com.brivarex.player.analytics.PlaybackEvent
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/** Client for the player API. */
class PlayerApi(
    val origin: String,
    private val token: () -> String?,
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .build(),
) {
    /**
     * Non-GET calls always send a JSON body, falling back to an empty object when payload is null.
     */
    private fun request(path: String, method: String = "GET", payload: String? = null): Response {
        val builder = Request.Builder().url("${origin.trimEnd('/')}/api/v1/$path")
        // The supplier is read on every call, so a token changed between calls is used by the next
        // request.
        token()?.let { builder.header("Authorization", "Bearer $it") }
        if (method != "GET") {
            val body = (payload ?: "{}").toRequestBody("application/json".toMediaType())
            builder.method(method, body)
        }
        val response = client.newCall(builder.build()).execute()
        // A 304 is treated like a success and handed back to the caller.
        if (!response.isSuccessful && response.code != 304) {
            // The error body is read before closing, because a closed response can no longer be
            // read.
            val error = response.body?.string()
            response.close()
            // The message is the error body parsed and re-serialized as JSON; a body that is not
            // valid JSON gives the fixed fallback text, and a null body becomes an empty object.
            val message = runCatching {
                json.parseToJsonElement(error ?: "{}").toString()
            }.getOrDefault("Unable to connect")
            throw ApiException(response.code, message)
        }
        return response
    }

    fun login(username: String, password: String): SessionResult {
        val payload = buildJsonObject {
            put("username", username)
            put("password", password)
            put("client", "android")
        }
        // use closes the response after decoding; the non-null assertion throws if the response
        // has no body.
        return request("auth/login", "POST", payload.toString()).use {
            json.decodeFromString<SessionResult>(it.body!!.string())
        }
    }

    fun branches(): List<BranchSummary> = request("player/branches").use {
        json.decodeFromString<BranchesResponse>(it.body!!.string()).branches
    }

    fun refresh() {
        // The body is ignored and closed at once to release the connection.
        request("auth/refresh", "POST").close()
    }

    fun logout() {
        request("auth/logout", "POST").close()
    }

    fun manifest(branchId: String): ManifestFetch {
        request("player/branches/$branchId/manifest").use {
            val body = json.decodeFromString<ManifestResponse>(it.body!!.string())
            return ManifestFetch(body.manifest, body.grant)
        }
    }

    fun downloadTicket(branchId: String, trackId: String): DownloadTicket {
        val payload = buildJsonObject { put("trackId", trackId) }
        request("player/branches/$branchId/downloads", "POST", payload.toString()).use {
            return json.decodeFromString(it.body!!.string())
        }
    }

    fun announcementTicket(branchId: String, clipId: String): DownloadTicket {
        val payload = buildJsonObject { put("clipId", clipId) }
        request("player/branches/$branchId/announcement-downloads", "POST", payload.toString()).use {
            return json.decodeFromString(it.body!!.string())
        }
    }

    fun downloadRequest(ticket: DownloadTicket, offset: Long): Request {
        // A ticket URL starting with '/' is joined to origin without the /api/v1 prefix; any other
        // URL is used unchanged.
        val url = if (ticket.url.startsWith('/')) {
            "${origin.trimEnd('/')}${ticket.url}"
        } else {
            ticket.url
        }
        // No Authorization header is added here, unlike request.
        val builder = Request.Builder().url(url)
        // An offset of 1000 sends "bytes=1000-" to resume; an offset of 0 or less fetches the
        // whole file.
        if (offset > 0) builder.header("Range", "bytes=$offset-")
        return builder.build()
    }

    fun artwork(branchId: String, track: TrackManifest): ByteArray {
        // Callers must only pass tracks whose artwork is set; the hash in the query varies the URL
        // per image.
        val artwork = track.artwork!!
        return cover("tracks/${track.id}/artwork?branchId=$branchId&sha=${artwork.sha256}")
    }

    fun branchArtwork(branch: BranchManifest): ByteArray {
        val artwork = branch.artwork!!
        return cover("branches/${branch.branchId}/artwork?sha=${artwork.sha256}")
    }

    fun playlistArtwork(branchId: String, playlist: PlaylistManifest): ByteArray {
        val artwork = playlist.artwork!!
        return cover("playlists/${playlist.id}/artwork?branchId=$branchId&sha=${artwork.sha256}")
    }

    /** Downloads a cover image, refusing bodies larger than 256 KiB. */
    private fun cover(path: String): ByteArray {
        request(path).use { response ->
            val body = response.body ?: throw IOException("Cover unavailable")
            body.byteStream().use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // The limit is checked before writing, so the buffer never exceeds 262144
                    // bytes: a body of exactly that size is accepted and one more byte throws.
                    if (output.size() + read > 256 * 1024) {
                        throw IOException("Cover exceeds size limit")
                    }
                    output.write(buffer, 0, read)
                }
                return output.toByteArray()
            }
        }
    }

    fun uploadPlayback(events: List<PlaybackEvent>): PlaybackUploadResult {
        // Only these five fields of each event are sent.
        val array = events.map {
            buildJsonObject {
                put("id", it.id)
                put("deviceId", it.deviceId)
                put("branchId", it.branchId)
                put("startedAt", it.startedAt)
                put("endedAt", it.endedAt)
            }
        }
        val payload = buildJsonObject { put("events", JsonArray(array)) }
        request("player/playback", "POST", payload.toString()).use {
            return json.decodeFromString(it.body!!.string())
        }
    }

    fun reportStatus(
        deviceId: String,
        branchId: String,
        activeRevision: Int?,
        pendingRevision: Int?,
        ready: Boolean,
        error: String?,
    ) {
        val payload = buildJsonObject {
            put("deviceId", deviceId)
            put("branchId", branchId)
            // Absent revisions and errors are sent as explicit JSON null rather than left out.
            put("activeRevision", activeRevision?.let { JsonPrimitive(it) } ?: JsonNull)
            put("pendingRevision", pendingRevision?.let { JsonPrimitive(it) } ?: JsonNull)
            put("ready", ready)
            put("error", error?.let { JsonPrimitive(it) } ?: JsonNull)
        }
        request("player/status", "POST", payload.toString()).close()
    }
}
