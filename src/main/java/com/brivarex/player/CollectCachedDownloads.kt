/*
 * Gathers downloads already held in the given file for a manifest, passing null as the second
 * argument and the account's cached manifests from the store.
 */
package com.brivarex.player

import com.brivarex.player.api.BranchManifest
import com.brivarex.player.api.SessionResult
import com.brivarex.player.sync.DownloadRepository

import java.io.File

internal suspend fun collectCachedDownloads(repository: DownloadRepository, manifest: BranchManifest, file: File?, container: PlayerContainer, session: SessionResult) = repository.collect(manifest, null, file, container.store.cachedManifests(session.account.id))
