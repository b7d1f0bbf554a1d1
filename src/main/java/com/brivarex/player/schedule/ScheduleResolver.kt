/*
 * Decides which playlist a branch plays at an instant and whether a chosen playlist may play.
 * automatic picks from the schedules and falls back to the default, allowed also accepts
 * availability rules, and allowedUntil finds when that permission ends. Every rule is checked
 * through matches, which reads the instant in the manifest's timezone.
 */
package com.brivarex.player.schedule

import com.brivarex.player.api.BranchManifest
import com.brivarex.player.api.PlaylistRule
import java.time.Instant
import java.time.ZoneId

object ScheduleResolver {
    /**
     * The first matching schedule wins, so list order decides overlaps; the result is null only
     * when nothing matches and the default id is null.
     */
    fun automatic(manifest: BranchManifest, at: Instant): String? =
        manifest.schedules.firstOrNull { matches(it, at, manifest.timezone) }?.playlistId
            ?: manifest.defaultPlaylistId

    fun allowed(manifest: BranchManifest, id: String, at: Instant): Boolean {
        if (manifest.playlists.none { it.id == id }) return false
        if (id == manifest.defaultPlaylistId) return true
        // Availability rules can permit a playlist here, but automatic never picks from them.
        return (manifest.schedules + manifest.availability).any {
            it.playlistId == id && matches(it, at, manifest.timezone)
        }
    }

    fun allowedUntil(manifest: BranchManifest, id: String, at: Instant): Instant? {
        // A playlist that is already not allowed ends at the given instant itself.
        if (!allowed(manifest, id, at)) return at
        if (id == manifest.defaultPlaylistId) return null
        // Scan forward minute by minute, up to eight days ahead.
        val start = at.epochSecond / 60L * 60L
        for (i in 1..(8 * 24 * 60)) {
            val candidate = Instant.ofEpochSecond(start + i * 60L)
            if (!allowed(manifest, id, candidate)) return candidate
        }
        return null
    }

    private fun matches(rule: PlaylistRule, at: Instant, timezone: String): Boolean {
        val local = at.atZone(ZoneId.of(timezone))
        val day = local.dayOfWeek.value
        val minute = local.hour * 60 + local.minute
        if (rule.allDay) return day in rule.days
        if (rule.endMinute > rule.startMinute)
            return day in rule.days && minute >= rule.startMinute && minute < rule.endMinute
        // Window crosses midnight: the tail belongs to the previous day's rule.
        val previousDay = if (day == 1) 7 else day - 1
        return (day in rule.days && minute >= rule.startMinute) ||
            (previousDay in rule.days && minute < rule.endMinute)
    }
}
