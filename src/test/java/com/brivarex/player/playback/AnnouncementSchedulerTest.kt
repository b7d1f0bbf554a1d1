/*
 * Checks how AnnouncementScheduler picks a clip at each track handoff. It gets the manifest, a
 * zone name, the time and the hashes of clips that are ready, and didStart records that a
 * selection began. The tests fix three things: the order between a due promotion and a due DJ
 * clip, that a promotion's handoff count restarts in each new daily window, and the local day that
 * activeWindow gives a window crossing midnight. They also check the helpers zoneId, poolKey and
 * matches.
 */
package com.brivarex.player.playback

import com.brivarex.player.api.AnnouncementClip
import com.brivarex.player.api.AnnouncementManifest
import com.brivarex.player.api.DjClipManifest
import com.brivarex.player.api.PromotionManifest
import com.brivarex.player.at
import java.time.LocalDateTime
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AnnouncementSchedulerTest {
    /**
     * The id doubles as the second field, and the fourth field is "s-" plus the id, which is why
     * the ready sets below list "s-dj" and "s-pr".
     */
    private fun clip(id: String) = AnnouncementClip(id, id, 1, "s-$id", 1_000)
    /**
     * The promotion is valid from 2024-01-01T00:00 to 2024-01-10T00:00, and from and to are
     * minutes of the day, so 540 to 1020 is 09:00 to 17:00.
     */
    private fun promo(id: String, every: Int, from: Int? = null, to: Int? = null) =
        PromotionManifest(id, 1, clip(id), "2024-01-01T00:00", "2024-01-10T00:00", from, to, every)

    @Test
    fun promotionWinsThenTheDeferredDjClipPlaysFirst() {
        // The promotion is due at every handoff, and Random(1) fixes any random choice so the
        // order is the same on every run.
        val config = AnnouncementManifest(DjClipManifest(2, 2, listOf(clip("dj"))), listOf(promo("pr", 1)))
        val s = AnnouncementScheduler(random = Random(1))
        // didStart runs on each selection so the scheduler counts it as played before the next
        // handoff.
        val played = List(4) { s.onHandoff(config, "UTC", at("2024-01-05T12:00:00Z"), setOf("s-dj", "s-pr"), true)!!.also(s::didStart) }
        // The promotion wins the first two handoffs, the DJ clip that came due meanwhile plays at
        // the third, and then the promotion returns.
        assertEquals(listOf("pr", "pr", "dj", "pr"), played.map { it.clip.id })
    }

    @Test
    fun aNewDailyWindowRestartsThePromotionCount() {
        val config = AnnouncementManifest(promotions = listOf(promo("w", 3, 540, 1020)))
        val s = AnnouncementScheduler()
        fun hand(time: String) = s.onHandoff(config, "UTC", at(time), setOf("s-w"), true)
        // Two handoffs on Jan 1 between 16:00 and 17:00 count toward the third that a promotion
        // needs.
        assertNull(hand("2024-01-01T16:00:00Z"))
        assertNull(hand("2024-01-01T16:30:00Z"))
        // If the count carried over from Jan 1, this handoff would already be the third; the new
        // window restarts it, so only 10:10 plays the promotion.
        assertNull(hand("2024-01-02T10:00:00Z"))
        assertNull(hand("2024-01-02T10:05:00Z"))
        assertEquals("2024-01-02T09:00", (hand("2024-01-02T10:10:00Z") as AnnouncementSelection.Promotion).windowStart)
        // At 18:00 the window is closed, and the snapshot afterwards holds no promotion counts.
        assertNull(hand("2024-01-02T18:00:00Z"))
        assertTrue(s.snapshot().promotions.isEmpty())
    }

    @Test
    fun activeWindowBelongsToTheDayItStarted() {
        val zone = zoneId("Europe/Berlin")!!
        // The window runs from 1320 to 120, that is 22:00 to 02:00 across midnight.
        val night = promo("n", 1, 1320, 120)
        fun win(p: PromotionManifest, local: String) = activeWindow(p, zone, LocalDateTime.parse(local).atZone(zone).toInstant())?.startKey
        assertEquals("2024-01-02T22:00", win(night, "2024-01-02T23:00"))
        // At 01:00 on Jan 3 the key is still the window that started Jan 2 at 22:00.
        assertEquals("2024-01-02T22:00", win(night, "2024-01-03T01:00"))
        // The end minute is exclusive, so 02:00 is already outside.
        assertNull(win(night, "2024-01-03T02:00"))
        assertNull(win(night, "2024-01-03T03:00"))
        assertEquals("2024-01-03T22:00", win(night, "2024-01-03T22:00"))
        // This time is before the promotion's start of 2024-01-01.
        assertNull(win(night, "2023-12-31T23:00"))
        assertNull(win(night, "2024-01-10T01:00"))
        assertEquals("2024-01-02T09:00", win(promo("d", 1, 540, 1020), "2024-01-02T16:59"))
        assertNull(win(promo("d", 1, 540, 1020), "2024-01-02T17:00"))
        // Without from and to, the window key is the promotion's own start.
        assertEquals("2024-01-01T00:00", win(promo("a", 1), "2024-01-05T03:00"))
        // An unknown zone name gives null instead of an exception.
        assertNull(zoneId("Nowhere/Zone"))
        assertNotEquals(poolKey(null), poolKey("general"))
        // A different sha256 means the clips don't match, while a new title alone still matches.
        assertFalse(matches(clip("c"), clip("c").copy(sha256 = "other")))
        assertTrue(matches(clip("c"), clip("c").copy(title = "renamed")))
    }
}
