/*
 * Runs download collection against the new manifest, the pinned file and every manifest cached for
 * the session's account.
 */
package com.brivarex.player

import com.brivarex.player.api.BranchManifest
import com.brivarex.player.api.SessionResult
import com.brivarex.player.sync.DownloadRepository

suspend fun collectDownloads(container: PlayerContainer, repo: DownloadRepository, manifest: BranchManifest, session: SessionResult) {
    repo.collect(null, manifest, container.pinnedFile, container.store.cachedManifests(session.account.id))
}
