/*
 * Publishes announcements already on disk when offline; when online, collects them, then stages
 * them for download and publishes each set as it becomes available. Both paths publish through the
 * same container, session, generation and branch.
 */
package com.brivarex.player

import com.brivarex.player.api.PlayerApi
import com.brivarex.player.api.SessionResult
import com.brivarex.player.api.TrackManifest
import com.brivarex.player.sync.DownloadRepository

import java.io.File

internal suspend fun queueAnnouncements(
    online: Boolean,
    repo: DownloadRepository,
    launchTracks: List<TrackManifest>,
    accountPinnedTracks: File?,
    api: PlayerApi,
    branchId: String,
    container: PlayerContainer,
    session: SessionResult,
    generation: Int,
) {
    if (!online) {
        // Offline: publish only the announcements already verified on disk.
        publishAnnouncements(
            container, session, generation, branchId,
            repo.verifiedOptional(launchTracks),
        )
        return
    }
    // On the online path, collection with the pinned tracks file always runs before staging.
    repo.collectOptional(launchTracks, accountPinnedTracks)
    // Download the announcements, publishing them through the callback.
    repo.stageOptional(
        launchTracks,
        ticket = { api.announcementTicket(branchId, it.id) },
        request = DownloadRequest(api),
        available = PublishAnnouncements(container, session, generation, branchId),
    )
}
