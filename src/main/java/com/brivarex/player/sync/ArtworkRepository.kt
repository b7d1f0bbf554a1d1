package com.brivarex.player.sync

import com.brivarex.player.api.ArtworkManifest
import com.brivarex.player.api.BranchManifest
import com.brivarex.player.api.PlaylistManifest
import com.brivarex.player.api.TrackManifest
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlin.io.nameWithoutExtension
import kotlin.io.readBytes
import kotlin.io.writeBytes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

class ArtworkRepository(private val root: File) {
    /**
     * Renders the hash as two lowercase hex digits per byte, 64 characters in all, so it compares
     * directly with the manifest hash that target accepts.
     */
    private fun digest(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    // Covers are stored under their SHA-256 name and must be between 1 byte and 256 KiB.
    private fun target(artwork: ArtworkManifest?): File? =
        if (artwork == null || !Regex("[a-f0-9]{64}").matches(artwork.sha256) || artwork.bytes !in 1L..262_144L) null else File(root, "${artwork.sha256}.jpg")

    fun file(track: TrackManifest): File? {
        return coverFile(track.artwork)
    }

    fun branchFile(branch: BranchManifest): File? = coverFile(branch.artwork)

    suspend fun syncBranch(branch: BranchManifest, fetch: (BranchManifest) -> ByteArray) =
        syncItems(listOf(branch), { it.artwork }, fetch)

    /**
     * The track's cover wins; if the track is null or its cover file is absent, the playlist's
     * cover is tried instead.
     */
    fun playingFile(track: TrackManifest?, playlist: PlaylistManifest?): File? =
        track?.let(::file) ?: playlist?.let(::playlistFile)

    fun playlistFile(playlist: PlaylistManifest): File? = coverFile(playlist.artwork)

    private fun coverFile(artwork: ArtworkManifest?): File? {
        val file = target(artwork) ?: return null
        // Only existence and length are checked, not the hash, so lookups stay cheap; full hash
        // checks happen only during sync.
        return file.takeIf { it.isFile && artwork?.bytes == it.length() }
    }

    suspend fun sync(tracks: List<TrackManifest>, fetch: (TrackManifest) -> ByteArray) {
        syncItems(tracks, { it.artwork }, fetch)
    }

    suspend fun syncPlaylists(playlists: List<PlaylistManifest>, fetch: (PlaylistManifest) -> ByteArray) {
        syncItems(playlists, { it.artwork }, fetch)
    }

    private suspend fun <T> syncItems(items: List<T>, artwork: (T) -> ArtworkManifest?, fetch: (T) -> ByteArray) {
        root.mkdirs()
        // Keeps the first item per hash, so three tracks sharing one cover cause one fetch; items
        // without artwork collapse to a null key and are then dropped.
        val unique = items.distinctBy { artwork(it)?.sha256 }.filter { artwork(it) != null }
        // coroutineScope waits for every launch in a batch before the next starts, so at most
        // three fetches run at once.
        unique.chunked(3).forEach { batch ->
            coroutineScope {
                batch.forEach { item ->
                    launch(Dispatchers.IO) {
                        try {
                            val cover = artwork(item)!!
                            val target = target(cover) ?: return@launch
                            // An existing file whose size and hash both match is kept and nothing
                            // is fetched.
                            if (target.isFile && target.length() == cover.bytes && digest(target.readBytes()) == cover.sha256) return@launch
                            // Removing the old file first means a failed fetch leaves nothing that
                            // coverFile would accept by length.
                            target.delete()
                            val bytes = fetch(item)
                            ensureActive()
                            // A mismatch throws into the catch below, so that cover is skipped
                            // while the rest of the batch continues.
                            if (bytes.size.toLong() != cover.bytes || digest(bytes) != cover.sha256) throw IOException("Invalid album cover")
                            // Bytes go to a .part file and are then moved atomically, so readers
                            // never see a half-written cover.
                            val part = File(root, "${cover.sha256}.part")
                            part.writeBytes(bytes)
                            Files.move(part.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
                        } catch (e: IOException) {
                        }
                    }
                }
            }
        }
    }

    fun collect(
        tracks: List<TrackManifest>,
        playlists: List<PlaylistManifest> = emptyList(),
        branches: List<BranchManifest> = emptyList(),
    ) {
        val keep = (tracks.mapNotNull { it.artwork?.sha256 } +
            playlists.mapNotNull { it.artwork?.sha256 } +
            branches.mapNotNull { it.artwork?.sha256 }).toSet()
        // Any entry whose name before the extension is not a kept hash is deleted; if root is
        // missing, listFiles returns null and nothing happens.
        root.listFiles()?.forEach { if (it.nameWithoutExtension !in keep) it.delete() }
    }
}
