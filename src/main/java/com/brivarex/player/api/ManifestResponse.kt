/*
 * Serializable payload pairing a branch manifest with the offline grant issued alongside it.
 */
package com.brivarex.player.api

import kotlinx.serialization.Serializable

@Serializable
data class ManifestResponse(
    val manifest: BranchManifest,
    val grant: OfflineGrant,
)
