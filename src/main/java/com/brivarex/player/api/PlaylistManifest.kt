/*
 * Serializable playlist record; artwork is optional and decodes as null when missing.
 */
package com.brivarex.player.api

import kotlinx.serialization.Serializable

@Serializable
data class PlaylistManifest(
    val id: String,
    val name: String,
    val trackIds: List<String>,
    val artwork: ArtworkManifest? = null,
)
