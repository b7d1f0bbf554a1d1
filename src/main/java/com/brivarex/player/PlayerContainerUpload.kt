/*
 * Uploads a batch of playback events and records the server's verdict in the container's store.
 * Accepted ids are acknowledged, rejected ids are rejected with their reasons, and any rejection
 * also sets a UI notice.
 */
package com.brivarex.player

import com.brivarex.player.analytics.PlaybackEvent
import com.brivarex.player.api.PlayerApi
import kotlinx.coroutines.flow.update

internal suspend fun uploadPlaybackEvents(
    client: PlayerApi,
    events: List<PlaybackEvent>,
    container: PlayerContainer
) {
    val result = client.uploadPlayback(events)
    val store = container.store
    store.acknowledge(events.filter { it.id in result.accepted })
    // A rejected id with no matching event in this batch is skipped.
    result.rejected.forEach { rejected ->
        events.firstOrNull { it.id == rejected.id }?.let { store.reject(it, rejected.reason) }
    }
    if (result.rejected.isNotEmpty()) {
        // Only the first rejection's reason is shown, however many there are.
        container.ui.update {
            it.copy(analyticsNotice = "Some usage reports were rejected: ${result.rejected.first().reason}")
        }
    }
}
