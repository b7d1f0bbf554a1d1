/*
 * Bundles an installation, an auth session and a playback engine as read-only properties fixed at
 * construction, and nests a private immutable record describing cached playback state.
 */
package com.brivarex.player

import com.brivarex.player.api.BranchManifest
import com.brivarex.player.api.OfflineGrant
import com.brivarex.player.playback.AnnouncementCadence

/**
 * CachedPlayback is a data class, so two records compare equal when all five fields match, and the
 * verified keys compare as a set, ignoring order.
 */
class PlayerContainer(
    val installation: Installation,
    val auth: AuthSession,
    val engine: PlaybackEngine
) {

    /**
     * Cached playback state: the branch manifest, its restriction manifest, an optional
     * offline grant, the verified keys and the announcement cadence.
     */
    private data class CachedPlayback(
        val manifest: BranchManifest?,
        val restriction: BranchManifest?,
        val grant: OfflineGrant?,
        val verified: Set<String>,
        val cadence: AnnouncementCadence
    )

}
