/*
 * Refreshes the API, then requests one branch's manifest and returns that fetch result unchanged.
 */
package com.brivarex.player

import com.brivarex.player.api.ManifestFetch
import com.brivarex.player.api.PlayerApi

internal suspend fun fetchBranchManifest(api: PlayerApi, branch: String): ManifestFetch {
    api.refresh()
    return api.manifest(branch)
}
