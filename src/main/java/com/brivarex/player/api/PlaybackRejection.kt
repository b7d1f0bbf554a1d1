/*
 * Serializable record pairing an identifier with a free-text rejection reason string.
 */
package com.brivarex.player.api

import kotlinx.serialization.Serializable

@Serializable
data class PlaybackRejection(
    val id: String,
    val reason: String,
)
