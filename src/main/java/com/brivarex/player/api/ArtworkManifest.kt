/*
 * Serializable artwork descriptor holding a sha256 string and a byte count.
 */
package com.brivarex.player.api

import kotlinx.serialization.Serializable

@Serializable
data class ArtworkManifest(val sha256: String, val bytes: Long)
