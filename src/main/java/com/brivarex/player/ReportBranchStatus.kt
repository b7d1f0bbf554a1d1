package com.brivarex.player

import com.brivarex.player.api.BranchManifest
import com.brivarex.player.api.PlayerApi

/**
 * Reports the branch revision for this device as online and returns any thrown failure as a Result
 * instead of propagating it.
 */
internal suspend fun reportBranchStatus(api: PlayerApi, container: PlayerContainer, branch: String, manifest: BranchManifest): Result<Unit> = runCatching {
    api.reportStatus(container.credentials.deviceId, branch, activeRevision = manifest.revision, pendingRevision = null, ready = true, error = null)
}
