/*
 * Serializable manifest pairing an optional DJ clip with promotions; omitted fields default to
 * null or empty.
 */
package com.brivarex.player.api

import kotlinx.serialization.Serializable

@Serializable
data class AnnouncementManifest(
    val dj: DjClipManifest? = null,
    val promotions: List<PromotionManifest> = emptyList(),
)
