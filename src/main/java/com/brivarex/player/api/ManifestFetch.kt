/*
 * Pairs an always-present OfflineGrant with a manifest that may be null.
 */
package com.brivarex.player.api

data class ManifestFetch(
    val manifest: BranchManifest?,
    val grant: OfflineGrant,
)
