/*
 * Stores each account's player state as JSON strings in a Room key-value table, keyed by
 * slash-separated paths. Branch manifests, restrictions, announcement cadence and saved playback
 * sit under account/<account>/, while queued playback events sit under telemetry/<account>/<id>.
 * Reads decode the stored JSON, and playback and cadence fall back to default instances when no
 * record exists. Events move through the queue in order: enqueue, then pending, then acknowledge
 * or reject.
 */
package com.brivarex.player.data

import android.content.Context
import androidx.room.Room
import androidx.room.withTransaction
import com.brivarex.player.analytics.PlaybackEvent
import com.brivarex.player.api.BranchManifest
import com.brivarex.player.api.SavedPlayback
import com.brivarex.player.api.json
import com.brivarex.player.playback.AnnouncementCadence
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import java.time.Instant

class PlayerStore(context: Context) {
    val database: PlayerDatabase = Room.databaseBuilder(context, PlayerDatabase::class.java, "retail_music.db").build()

    /**
     * The /active suffix is what cachedManifests filters on to tell active manifests apart from
     * other branch records.
     */
    private fun key(account: String, branch: String) = "account/$account/branch/$branch/active"
    suspend fun activeManifest(account: String, branch: String): BranchManifest? = database.records().get(key(account, branch))?.value?.let { json.decodeFromString(it) }
    /**
     * The key comes from manifest.branchId, so activeManifest finds the record only when it is
     * called with that same branch id.
     */
    suspend fun activate(account: String, manifest: BranchManifest) = database.withTransaction {
        database.records().put(StateRecord(key(account, manifest.branchId), json.encodeToString(manifest)))
    }
    suspend fun restriction(account: String, branch: String): BranchManifest? = database.records().get("account/$account/branch/$branch/restriction")?.value?.let { json.decodeFromString(it) }
    suspend fun saveRestriction(account: String, manifest: BranchManifest) = database.records().put(StateRecord("account/$account/branch/${manifest.branchId}/restriction", json.encodeToString(manifest)))
    suspend fun savePlayback(account: String, value: SavedPlayback) = database.records().put(StateRecord("account/$account/playback", json.encodeToString(value)))
    suspend fun playback(account: String): SavedPlayback = database.records().get("account/$account/playback")?.value?.let { json.decodeFromString<SavedPlayback>(it) } ?: SavedPlayback()
    suspend fun announcementCadence(account: String, branch: String): AnnouncementCadence = database.records().get("account/$account/branch/$branch/announcement-cadence")?.value?.let { json.decodeFromString<AnnouncementCadence>(it) } ?: AnnouncementCadence()
    suspend fun saveAnnouncementCadence(account: String, branch: String, value: AnnouncementCadence) = database.records().put(StateRecord("account/$account/branch/$branch/announcement-cadence", json.encodeToString(value)))
    /**
     * Restriction and cadence records share this prefix, so only keys ending in /active are
     * decoded as active manifests.
     */
    suspend fun cachedManifests(account: String): List<BranchManifest> =
        database.records().list("account/$account/branch/").filter { it.key.endsWith("/active") }.map { json.decodeFromString(it.value) }
    suspend fun enqueue(event: PlaybackEvent) = database.records().put(StateRecord("telemetry/${event.accountId}/${event.id}", json.encodeToString(event)))
    suspend fun pending(account: String): List<PlaybackEvent> {
        val all = database.records().list("telemetry/$account/")
            .map { json.decodeFromString<PlaybackEvent>(it.value) }
        // Events older than 31 days are dropped instead of being sent.
        val cutoff = Instant.now().minusSeconds(31L * 24 * 60 * 60)
        // Each stale event is removed by a separate acknowledge call, so each removal runs in its
        // own transaction.
        all.filter { Instant.parse(it.startedAt).isBefore(cutoff) }.forEach { acknowledge(listOf(it)) }
        // With 250 fresh events, 200 are returned and 50 stay queued for a later call, in the
        // order list returns them.
        return all.filter { !Instant.parse(it.startedAt).isBefore(cutoff) }.take(200)
    }
    /**
     * The reason is stored and the event leaves the queue in one transaction, so pending never
     * returns it again.
     */
    suspend fun reject(event: PlaybackEvent, reason: String) = database.withTransaction {
        database.records().put(StateRecord("rejectedTelemetry/${event.accountId}/${event.id}", reason))
        database.records().remove("telemetry/${event.accountId}/${event.id}")
    }
    suspend fun acknowledge(events: List<PlaybackEvent>) = database.withTransaction {
        events.forEach { database.records().remove("telemetry/${it.accountId}/${it.id}") }
    }
    /**
     * The trailing slash keeps account "a" from sharing a key prefix with account "ab".
     */
    suspend fun clearAccount(account: String) = database.records().clear("account/$account/")
    suspend fun saveLogs(branch: String, events: List<LogEvent>) = database.records().put(StateRecord("logs/$branch", json.encodeToString(events)))
}
