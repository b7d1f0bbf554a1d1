/*
 * Runs the session's file collection for one branch manifest and a pinned file, passing null
 * second and the account's cached manifests, read fresh from the store on every call.
 */
package com.brivarex.player

import com.brivarex.player.api.BranchManifest
import com.brivarex.player.api.SessionResult

import java.io.File

class CleanCacheCollect(
    private val container: PlayerContainer,
    private val session: SessionResult,
    private val manifest: BranchManifest?,
    private val pinned: File?,
) {
    suspend operator fun invoke() {
        container.files(session).collect(manifest, null, pinned, container.store.cachedManifests(session.account.id))
    }
}
