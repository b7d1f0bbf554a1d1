/*
 * Keeps downloaded tracks as files named by their SHA-256 under root and trusts a file only when
 * its size and digest match the manifest. stage fetches every missing track of a branch manifest
 * with up to six parallel workers and calls activate only after all of them succeed. stageOptional
 * works through its tracks one at a time and skips any that fail or do not fit. Both rely on
 * download, which resumes from a .part file, tries three times and renames a verified part to its
 * final name. collect and collectOptional delete mp3 and part files whose hash no listed manifest
 * still references.
 */
package com.brivarex.player.sync

import com.brivarex.player.api.BranchManifest
import com.brivarex.player.api.DownloadTicket
import com.brivarex.player.api.TrackManifest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

class DownloadRepository(
    val root: File,
    private val client: OkHttpClient,
    private val freeSpace: () -> Long = { root.usableSpace }
) {
    // The path depends only on the hash, so tracks with the same sha256 share one file.
    fun file(track: TrackManifest) = File(root, "${track.sha256}.mp3")

    fun verified(track: TrackManifest): Boolean {
        val target = file(track)
        // The length test comes before the checksum, so a file of the wrong size is never read in
        // full.
        return target.isFile && target.length() == track.bytes && checksum(target) == track.sha256
    }

    private fun validIdentity(track: TrackManifest): Boolean =
        track.sha256.matches(Regex("[a-f0-9]{64}")) && track.bytes in 1..50L * 1024 * 1024

    fun verifiedOptional(tracks: List<TrackManifest>): Set<String> =
        tracks.filter { track ->
            validIdentity(track) && runCatching { verified(track) }.getOrDefault(false)
        }.mapTo(linkedSetOf()) { it.sha256 }

    private fun checksum(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(32 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, so the 64-character result compares directly
        // with manifest hashes.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    suspend fun stage(
        manifest: BranchManifest,
        ticket: (TrackManifest) -> DownloadTicket,
        request: (DownloadTicket, Long) -> Request,
        progress: (Int, Int) -> Unit = { _, _ -> },
        available: suspend (Set<String>) -> Unit = {},
        activate: suspend () -> Unit
    ) {
        root.mkdirs()
        // Duplicate hashes keep their first entry, so each file is fetched once and counted once
        // in progress.
        val tracks = manifest.tracks.distinctBy { it.sha256 }
        // A single invalid entry rejects the whole manifest before any network work.
        if (tracks.any { !validIdentity(it) }) throw IOException("Invalid track manifest")
        val pending = tracks.filterNot { verified(it) }
        val ready = (tracks - pending.toSet()).mapTo(mutableSetOf()) { it.sha256 }
        available(ready.toSet())
        // Keep 1 MiB of headroom beyond the pending downloads.
        val requiredBytes = pending.sumOf { it.bytes } + 1_048_576L
        // For example, three pending 10 MiB tracks need 31,457,280 + 1,048,576 = 32,505,856 free
        // bytes.
        if (requiredBytes > freeSpace()) throw IOException("Not enough storage to download this update")
        val work = Channel<TrackManifest>(Channel.UNLIMITED)
        pending.forEach(work::trySend)
        // Closing the channel after filling it lets each worker's for loop end once the queue is
        // empty.
        work.close()
        val readyLock = Mutex()
        var completed = tracks.size - pending.size
        progress(completed, tracks.size)
        // Up to six workers drain the shared queue in parallel.
        coroutineScope {
            // With nothing pending no workers start. A failure in any worker cancels the others
            // and propagates out of coroutineScope, so activate is skipped.
            repeat(minOf(6, pending.size)) {
                launch(Dispatchers.IO) {
                    for (track in work) {
                        download(track, ticket, request)
                        // The workers run concurrently on IO threads, so the lock serialises the
                        // ready set, the counter and both callbacks. available receives a snapshot
                        // copy.
                        readyLock.withLock {
                            ready.add(track.sha256)
                            available(ready.toSet())
                            completed += 1
                            progress(completed, tracks.size)
                        }
                    }
                }
            }
        }
        activate()
    }

    suspend fun stageOptional(
        tracks: List<TrackManifest>,
        ticket: (TrackManifest) -> DownloadTicket,
        request: (DownloadTicket, Long) -> Request,
        available: suspend (Set<String>) -> Unit
    ) {
        root.mkdirs()
        // Tracks that are already verified are reported before any download starts.
        val ready = verifiedOptional(tracks).toMutableSet()
        available(ready.toSet())
        for (track in tracks) {
            if (!validIdentity(track) || track.sha256 in ready) continue
            // A track that does not fit is skipped, not treated as fatal, so later, smaller tracks
            // are still tried.
            if (track.bytes + 1_048_576L > freeSpace()) continue
            try {
                download(track, ticket, request)
            } catch (error: IOException) {
                continue
            } catch (error: IllegalArgumentException) {
                continue
            }
            ready += track.sha256
            available(ready.toSet())
        }
    }

    internal suspend fun download(
        track: TrackManifest,
        ticket: (TrackManifest) -> DownloadTicket,
        request: (DownloadTicket, Long) -> Request
    ) {
        // The part file outlives failed attempts and earlier calls, which lets a later request
        // resume from its length.
        val partial = File(root, "${track.sha256}.part")
        repeat(3) { attempt ->
            currentCoroutineContext().ensureActive()
            try {
                // A part longer than the track cannot be a prefix of it. A missing file reports
                // length 0.
                if (partial.length() > track.bytes) partial.delete()
                // A complete part left from an earlier run is promoted without any network call if
                // its hash matches.
                if (partial.length() == track.bytes) {
                    if (checksum(partial) == track.sha256) {
                        promote(partial, file(track))
                        return
                    }
                    partial.delete()
                }
                val offset = if (partial.exists()) partial.length() else 0L
                // A new ticket is fetched on every attempt, and it must repeat the manifest's hash
                // and size.
                val downloadTicket = ticket(track)
                if (downloadTicket.sha256 != track.sha256 || downloadTicket.bytes != track.bytes) {
                    throw IOException("Download identity changed")
                }
                client.newCall(request(downloadTicket, offset)).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("Download failed (${response.code})")
                    // Only append to the partial file when the server honoured the range request.
                    val resumed = offset > 0 && response.code == 206
                    if (resumed) {
                        val range = response.header("Content-Range").orEmpty()
                        if (!range.startsWith("bytes $offset-")) throw IOException("Invalid resumed download")
                    }
                    // total counts the bytes the part file will hold, so the size limit also
                    // covers the data already on disk.
                    var total = if (resumed) offset else 0L
                    response.body?.byteStream()?.use { input ->
                        FileOutputStream(partial, resumed).use { output ->
                            val buffer = ByteArray(32 * 1024)
                            while (true) {
                                currentCoroutineContext().ensureActive()
                                val read = input.read(buffer)
                                if (read < 0) break
                                total += read
                                // The check runs before the write, so an overlong stream never
                                // leaves excess bytes in the part.
                                if (total > track.bytes) {
                                    partial.delete()
                                    throw IOException("Download exceeds expected size")
                                }
                                output.write(buffer, 0, read)
                            }
                            // Syncing forces the bytes to disk before the file is hashed and
                            // renamed.
                            output.fd.sync()
                        }
                    } ?: throw IOException("Empty download response")
                }
                currentCoroutineContext().ensureActive()
                // A short body keeps its part file, so the next attempt resumes from it.
                if (partial.length() != track.bytes) throw IOException("Download is incomplete")
                if (checksum(partial) != track.sha256) {
                    partial.delete()
                    throw IOException("Downloaded music failed verification")
                }
                promote(partial, file(track))
                return
            } catch (error: IOException) {
                // Failures on attempts 0 and 1 are swallowed; the third failure is rethrown to the
                // caller.
                if (attempt == 2) throw error
            }
        }
    }

    private fun promote(partial: File, target: File) {
        // With ATOMIC_MOVE the final name appears either complete or not at all. A filesystem that
        // cannot do this makes the move throw an IOException.
        Files.move(
            partial.toPath(),
            target.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING
        )
    }

    fun collect(
        active: BranchManifest?,
        staged: BranchManifest?,
        pinned: File?,
        retained: List<BranchManifest> = emptyList()
    ) {
        // The tracks of the active, staged and retained manifests together form the set of hashes
        // to keep.
        collectOptional(
            (active?.tracks.orEmpty() + staged?.tracks.orEmpty() +
                retained.flatMap { it.tracks }), pinned
        )
    }

    fun collectOptional(tracks: List<TrackManifest>, pinned: File?) {
        val keep = tracks.mapTo(hashSetOf()) { it.sha256 }
        // listFiles returns null when root is missing, and then nothing is deleted. The pinned
        // file and files with other extensions are always kept.
        root.listFiles()?.forEach { candidate ->
            if (
                candidate != pinned &&
                candidate.extension in setOf("mp3", "part") &&
                candidate.nameWithoutExtension !in keep
            ) {
                candidate.delete()
            }
        }
    }
}
