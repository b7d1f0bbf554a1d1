/*
 * What AnnouncementScheduler hands out for a handoff, and the rules it reads promotions and clips
 * by: the branch zone, a promotion's active window, the key of a DJ pool's history and clip
 * identity.
 */
package com.brivarex.player.playback

import com.brivarex.player.api.AnnouncementClip
import com.brivarex.player.api.PromotionManifest
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

sealed class AnnouncementSelection {
    abstract val clip: AnnouncementClip
    abstract val dueAt: Long

    data class Dj(
        override val clip: AnnouncementClip,
        override val dueAt: Long,
        val playlistId: String?,
        val heardThisRound: Set<String>,
    ) : AnnouncementSelection()

    data class Promotion(
        override val clip: AnnouncementClip,
        val id: String,
        val revision: Int,
        val windowStart: String,
        override val dueAt: Long,
        val deferredDjDueAt: Long?,
        val heardThisRound: Set<String>,
    ) : AnnouncementSelection()
}

/** startKey names the window, so each new daily window gets a new key. */
data class PromotionWindow(val startKey: String)

/** Null when the zone can't be read. */
fun zoneId(timezone: String): ZoneId? = runCatching { ZoneId.of(timezone) }.getOrNull()

/**
 * The promotion's window around now, or null outside startsAt–endsAt (local date-times in the
 * branch zone) and, when both daily minutes are set, outside them; a daily window may cross
 * midnight, and then belongs to the day it started.
 */
fun activeWindow(promotion: PromotionManifest, zone: ZoneId, now: Instant): PromotionWindow? {
    val starts = runCatching { LocalDateTime.parse(promotion.startsAt) }.getOrNull() ?: return null
    val ends = runCatching { LocalDateTime.parse(promotion.endsAt) }.getOrNull() ?: return null
    if (now.isBefore(starts.atZone(zone).toInstant()) || !now.isBefore(ends.atZone(zone).toInstant())) return null
    val from = promotion.dailyStartMinute
    val to = promotion.dailyEndMinute
    if (from == null || to == null) return PromotionWindow(starts.toString())
    val local = now.atZone(zone).toLocalDateTime()
    val minute = local.hour * 60 + local.minute
    val day = when {
        from < to -> local.toLocalDate().takeIf { minute in from until to }
        minute >= from -> local.toLocalDate()
        minute < to -> local.toLocalDate().minusDays(1)
        else -> null
    } ?: return null
    return PromotionWindow(day.atStartOfDay().plusMinutes(from.toLong()).toString())
}

/** History key of a playlist's DJ pool; null is the general clips. */
fun poolKey(playlistId: String?): String = playlistId?.let { "playlist:$it" } ?: "general"

/** Same clip: same id and same content hash. */
fun matches(clip: AnnouncementClip, other: AnnouncementClip): Boolean = clip.id == other.id && clip.sha256 == other.sha256
