/*
 * Serializable record of one promotion's announcement clip, alternate clips and schedule fields,
 * exposing a combined clip list.
 */
package com.brivarex.player.api

import kotlinx.serialization.Serializable

@Serializable
data class PromotionManifest(
    val id: String,
    val revision: Int,
    val clip: AnnouncementClip,
    val startsAt: String,
    val endsAt: String,
    val dailyStartMinute: Int? = null,
    val dailyEndMinute: Int? = null,
    val everySongs: Int,
    val variants: List<AnnouncementClip> = emptyList(),
) {
    /**
     * Has no backing field, so serialization skips it; rebuilt on every read, with the primary
     * clip first and never empty.
     */
    val clips: List<AnnouncementClip> get() = listOf(clip) + variants
}
