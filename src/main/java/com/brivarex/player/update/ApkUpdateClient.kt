/*
 * Checks a release-metadata endpoint, validates the reply and, when the version code is newer than
 * the installed one, downloads the APK while hashing and size-capping the stream. `latest` must
 * run first: it yields the `ApkRelease` whose url, byte count and SHA-256 `download` then
 * enforces. `download` writes to a temporary file in the given directory and runs the caller's
 * `verifyPackage` check. Only after that does it rename the file to a fixed name. Both calls share
 * one OkHttp client with redirects disabled.
 */
package com.brivarex.player.update

import com.brivarex.player.api.json
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

class ApkUpdateClient(private val origin: HttpUrl = "https://updates.example/".toHttpUrl()) {
    /**
     * Redirects are off, so a 3xx reply shows up as a non-200 code and is rejected rather than
     * followed.
     */
    private val http = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(3, TimeUnit.MINUTES)
        .build()

    suspend fun latest(installedVersionCode: Int): ApkRelease? = withContext(Dispatchers.IO) {
        // This per-call timeout replaces the client's three-minute call timeout, for the small
        // metadata request only.
        val release = http.newCall(request("/api/android-release")).apply { timeout().timeout(METADATA_TIMEOUT_SECONDS, TimeUnit.SECONDS) }.execute().use { response ->
            if (response.code != 200) throw IOException("Release metadata unavailable")
            // Peeking one byte past the limit tells an 8192-byte body (accepted) apart from one of
            // 8193 bytes or more (rejected), without buffering an unbounded response.
            val bytes = response.peekBody(METADATA_LIMIT_BYTES + 1).bytes()
            if (bytes.size > METADATA_LIMIT_BYTES) throw IOException("Release metadata too large")
            try {
                json.decodeFromString(ApkRelease.serializer(), bytes.decodeToString())
            } catch (exception: SerializationException) {
                throw IOException("Invalid release metadata", exception)
            }
        }
        // The url must equal the path built from the version, so version 1.2.3 requires
        // /downloads/store-player-1.2.3-preview.apk and nothing else.
        if (
            release.versionCode <= 0 ||
            !VERSION.matches(release.version) ||
            release.url != "/downloads/store-player-${release.version}-preview.apk" ||
            !HASH.matches(release.sha256) ||
            release.bytes !in 1..MAX_APK_BYTES
        ) {
            throw IOException("Invalid release metadata")
        }
        // An equal version code returns null, so only a strictly newer release is offered.
        if (release.versionCode <= installedVersionCode) null else release
    }

    suspend fun download(release: ApkRelease, directory: File, verifyPackage: (File) -> Unit): File = withContext(Dispatchers.IO) {
        if (!directory.isDirectory && !directory.mkdirs()) throw IOException("Cannot create update directory")
        val temporary = File.createTempFile("download-", ".apk", directory)
        var successful = false
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            var total = 0L
            http.newCall(request(release.url)).execute().use { response ->
                if (response.code != 200) throw IOException("Update download failed")
                val body = response.body ?: throw IOException("Empty update download")
                // A length of -1 means none was declared, and the read loop below still caps the
                // stream.
                if (body.contentLength() != -1L && body.contentLength() != release.bytes) throw IOException("Unexpected APK size")
                body.byteStream().use { input -> temporary.outputStream().use { output ->
                    val buffer = ByteArray(32 * 1024)
                    while (true) {
                        // This check runs on every chunk, so cancelling the coroutine stops a
                        // large download and the finally block removes the partial file.
                        currentCoroutineContext().ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        if (total > release.bytes) throw IOException("Unexpected APK size")
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                    }
                } }
            }
            // Two lowercase hex digits per byte give 64 characters, the same form that `HASH`
            // requires of the metadata.
            val actualHash = digest.digest().joinToString("") { "%02x".format(it) }
            if (total != release.bytes || actualHash != release.sha256) throw IOException("APK verification failed")
            currentCoroutineContext().ensureActive()
            verifyPackage(temporary)
            val ready = File(directory, "store-player-update.apk")
            if (!temporary.renameTo(ready)) throw IOException("Cannot save verified APK")
            temporary.delete()
            successful = true
            ready
        } finally {
            // Any throw, including cancellation or a `verifyPackage` failure, leaves `successful`
            // false, so the temporary file is deleted.
            if (!successful) temporary.delete()
        }
    }

    private fun request(path: String) = Request.Builder().url(origin.resolve(path)!!).build()

    private companion object {
        const val METADATA_LIMIT_BYTES = 8L * 1024L
        const val METADATA_TIMEOUT_SECONDS = 12L
        const val MAX_APK_BYTES = 100L * 1024L * 1024L
        val VERSION = Regex("[0-9]{1,5}[.][0-9]{1,5}[.][0-9]{1,5}")
        val HASH = Regex("[0-9a-f]{64}")
    }
}
