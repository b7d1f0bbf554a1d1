/*
 * Immutable, serializable pacing state for announcements: an optional DJ cadence and one cadence
 * per promotion, each counting songs and tracking an optional due time, last clip and heard clips.
 */
package com.brivarex.player.playback

import kotlinx.serialization.Serializable

@Serializable
data class AnnouncementCadence(
    val handoff: Long = 0,

    val dj: Dj? = null,

    /** Promotion pacing state, keyed by promotion id. */
    val promotions: Map<String, Promotion> = emptyMap(),
) {
    /**
     * Only the song bounds and target are required; other fields start empty, unset or false.
     */
    @Serializable
    data class Dj(
        val minSongs: Int,
        val maxSongs: Int,
        val targetSongs: Int,
        val songs: Int = 0,
        val dueAt: Long? = null,
        val lastClipId: String? = null,
        val deferred: Boolean = false,
        /** Clip ids already heard, keyed by pool id. */
        val heardByPool: Map<String, Set<String>> = emptyMap(),
    )

    @Serializable
    data class Promotion(
        val revision: Int,
        val windowStart: String,
        val songs: Int = 0,
        val dueAt: Long? = null,
        val lastClipId: String? = null,
        val heard: Set<String> = emptySet(),
    )
}
