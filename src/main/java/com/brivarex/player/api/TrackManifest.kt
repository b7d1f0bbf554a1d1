/*
 * Holds one track's metadata as a serializable value; artwork and loudness gain default to null,
 * so decoded input may omit them.
 */
package com.brivarex.player.api

import kotlinx.serialization.Serializable

@Serializable
data class TrackManifest(
    val id: String,
    val title: String,
    val artist: String,
    val bytes: Long,
    val sha256: String,
    val durationMs: Long,
    val artwork: ArtworkManifest? = null,
    /**
     * Loudness gain in dB; null when absent.
     */
    val loudnessGainDb: Double? = null,
)
