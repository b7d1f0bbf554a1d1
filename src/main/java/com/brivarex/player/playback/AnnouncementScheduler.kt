/*
 * Schedules in-store announcements between songs. Each handoff advances a DJ countdown and
 * per-promotion song counters. When playback may start, the scheduler picks one ready clip: a
 * deferred DJ clip first, then the earliest-due promotion, then the DJ clip. onHandoff only marks
 * a slot due by stamping its handoff number into dueAt. didStart must then be called with the
 * selection that actually played to reset counts and record clip history. canContinue rechecks a
 * selection against a newer manifest. All state is one immutable AnnouncementCadence that is
 * replaced whole, so snapshot can hand it out for persistence.
 */
package com.brivarex.player.playback

import com.brivarex.player.api.AnnouncementClip
import com.brivarex.player.api.AnnouncementManifest
import com.brivarex.player.api.DjClipManifest
import java.time.Instant
import kotlin.random.Random

/**
 * Decides which (if any) announcement plays on a song handoff and keeps the song counters for the
 * DJ cadence and every active promotion in [AnnouncementCadence].
 *
 * Tests inject [random] with a fixed seed so clip rotation is deterministic. Production uses the default.
 */
class AnnouncementScheduler(
    private var state: AnnouncementCadence = AnnouncementCadence(),
    private val random: Random = Random.Default,
) {

    /** Current counters, so callers can persist them. */
    fun snapshot(): AnnouncementCadence = state

    /**
     * Counts one handoff and returns the announcement to play, or null if nothing is due.
     * Counters advance even when [canStart] is false; then nothing is selected.
     * A deferred DJ clip wins; otherwise the promotion due longest ago (then lowest id) is preferred
     * over the DJ clip.
     */
    fun onHandoff(
        config: AnnouncementManifest?,
        timezone: String,
        now: Instant,
        ready: Set<String>,
        canStart: Boolean,
        playlistId: String? = null,
    ): AnnouncementSelection? {
        // A DJ range that cannot be drawn from counts as no DJ. For example, minSongs 5 with
        // maxSongs 3 disables it, and so does minSongs 0.
        val djConfig = config?.dj?.takeIf { it.minSongs > 0 && it.maxSongs >= it.minSongs }
        val promoConfigs = config?.promotions.orEmpty()
        if (djConfig == null && promoConfigs.isEmpty()) {
            // With nothing configured, every counter and history is dropped, including the handoff
            // ordinal, so re-enabling starts fresh.
            state = AnnouncementCadence()
            return null
        }

        // The handoff ordinal only grows while something is configured. It becomes the dueAt stamp
        // that ties a selection to the handoff where its slot became due.
        val handoff = state.handoff + 1
        val dj = djConfig?.let { countDj(it, handoff) }
        // When zoneId yields null, no promotion has a window, so all promotion counters drop out
        // of the new state.
        val zone = zoneId(timezone)

        // Only promotions inside an active window are counted; a new revision or window restarts the count.
        val promotions = promoConfigs.mapNotNull { manifest ->
            if (manifest.everySongs <= 0) return@mapNotNull null
            // Promotions outside their window are left out of the new state, which discards their
            // counters.
            val window = zone?.let { activeWindow(manifest, it, now) } ?: return@mapNotNull null
            val promotion = state.promotions[manifest.id]
                ?.takeIf { it.revision == manifest.revision && it.windowStart == window.startKey }
                ?: AnnouncementCadence.Promotion(manifest.revision, window.startKey)
            // The count is capped at everySongs. With everySongs 3 it goes 1, 2, 3, 3, so dueAt is
            // stamped only on the handoff that first reaches 3 and is then kept.
            val songs = increment(promotion.songs, manifest.everySongs)
            manifest to promotion.copy(
                songs = songs,
                dueAt = promotion.dueAt ?: handoff.takeIf { songs == manifest.everySongs },
            )
        }
        // State is committed before the canStart check so songs that pass while announcements are
        // blocked still count toward the next slot.
        state = AnnouncementCadence(
            handoff,
            dj,
            promotions.associate { (manifest, promotion) -> manifest.id to promotion },
        )

        if (!canStart) return null

        val djSelection = if (djConfig != null && dj != null) selectDj(djConfig, dj, playlistId, ready) else null
        // A deferred DJ clip is returned before promotions are even considered.
        if (djSelection != null && dj?.deferred == true) return djSelection

        // A promotion that is due but has no ready clip is skipped here and stays due for later
        // handoffs. Its clips are first collapsed by content hash.
        val promo = promotions.mapNotNull { (manifest, promotion) ->
            val dueAt = promotion.dueAt ?: return@mapNotNull null
            val (clip, heard) = pickClip(
                manifest.clips.distinctBy { it.sha256 },
                ready,
                promotion.lastClipId,
                promotion.heard,
            ) ?: return@mapNotNull null
            // The DJ's due stamp rides along so that didStart can mark that DJ clip deferred if
            // this promotion actually plays.
            AnnouncementSelection.Promotion(
                clip,
                manifest.id,
                manifest.revision,
                promotion.windowStart,
                dueAt,
                djSelection?.dueAt,
                heard,
            )
        }.minWithOrNull(compareBy<AnnouncementSelection.Promotion> { it.dueAt }.thenBy { it.id })

        // For example, with promotions due at handoffs 7 and 9 and the DJ due at 8, the promotion
        // from 7 wins. The DJ plays only if no promotion is selectable.
        return promo ?: djSelection
    }

    /** Records that [selection] actually started; stale selections are ignored. */
    fun didStart(selection: AnnouncementSelection) {
        when (selection) {
            is AnnouncementSelection.Dj -> {
                // Because didStart clears dueAt, a repeated or stale DJ selection no longer
                // matches and changes nothing.
                val dj = state.dj?.takeIf { it.dueAt == selection.dueAt } ?: return
                // A fresh target is drawn for each countdown, so gaps vary within the configured
                // range. The round history is stored under the pool the clip came from.
                state = state.copy(
                    dj = dj.copy(
                        targetSongs = draw(dj.minSongs, dj.maxSongs),
                        songs = 0,
                        dueAt = null,
                        lastClipId = selection.clip.id,
                        deferred = false,
                        heardByPool = dj.heardByPool + (poolKey(selection.playlistId) to selection.heardThisRound),
                    ),
                )
            }
            is AnnouncementSelection.Promotion -> {
                // Revision and window must also match, so a selection made before a manifest or
                // window change cannot reset the new counter.
                val promotion = state.promotions[selection.id]?.takeIf {
                    it.dueAt == selection.dueAt &&
                        it.revision == selection.revision &&
                        it.windowStart == selection.windowStart
                } ?: return
                // A DJ clip pushed aside by this promotion plays first on a later handoff.
                val dj = state.dj?.let {
                    // The DJ is only deferred if it is still in the same due cycle that was pushed
                    // aside.
                    if (selection.deferredDjDueAt != null && it.dueAt == selection.deferredDjDueAt) {
                        it.copy(deferred = true)
                    } else {
                        it
                    }
                }
                state = state.copy(
                    dj = dj,
                    promotions = state.promotions + (
                        selection.id to promotion.copy(
                            songs = 0,
                            dueAt = null,
                            lastClipId = selection.clip.id,
                            heard = selection.heardThisRound,
                        )
                    ),
                )
            }
        }
    }

    /** Whether [selection] is still allowed by the current [config] and, for promotions, its active window. */
    fun canContinue(
        selection: AnnouncementSelection,
        config: AnnouncementManifest?,
        timezone: String,
        now: Instant,
    ): Boolean = when (selection) {
        is AnnouncementSelection.Dj -> {
            val dj = config?.dj
            if (dj == null) {
                false
            } else {
                // A Dj selection carries a playlistId only when a playlist pool was used. Its clip
                // must still be in that pool; if the pool is gone, the list is empty and the
                // result is false.
                val clips = selection.playlistId?.let { id ->
                    dj.playlistPools.firstOrNull { it.playlistId == id }?.clips.orEmpty()
                } ?: dj.clips
                clips.any { matches(it, selection.clip) }
            }
        }
        is AnnouncementSelection.Promotion -> {
            val promo = config?.promotions?.firstOrNull { manifest ->
                manifest.id == selection.id && manifest.clips.any { matches(it, selection.clip) }
            }
            val zone = zoneId(timezone)
            // Comparing window start keys means a selection becomes invalid once a new window
            // begins, even for the same promotion.
            promo != null && zone != null && activeWindow(promo, zone, now)?.startKey == selection.windowStart
        }
    }

    private fun selectDj(
        config: DjClipManifest,
        cadence: AnnouncementCadence.Dj,
        playlistId: String?,
        ready: Set<String>,
    ): AnnouncementSelection.Dj? {
        // A DJ that is not yet due yields no selection.
        val dueAt = cadence.dueAt ?: return null
        // The playlist's own pool is used when it has clips; otherwise the general DJ clips.
        val pool = config.playlistPools.firstOrNull { it.playlistId == playlistId && it.clips.isNotEmpty() }
        // Without a usable playlist pool, the general clips are used and their history lives under
        // poolKey(null).
        val clips = pool?.clips ?: config.clips
        val (clip, history) = pickClip(
            clips,
            ready,
            cadence.lastClipId,
            cadence.heardByPool[poolKey(pool?.playlistId)].orEmpty(),
        ) ?: return null
        return AnnouncementSelection.Dj(clip, dueAt, pool?.playlistId, history)
    }

    /**
     * Picks a random ready clip, avoiding the last one played and those already heard this round.
     * Returns the clip with the updated round history, or null if no clip is ready.
     */
    private fun pickClip(
        clips: List<AnnouncementClip>,
        ready: Set<String>,
        lastClipId: String?,
        previousHistory: Set<String>,
    ): Pair<AnnouncementClip, Set<String>>? {
        // A clip is ready when its sha256 is in ready; entries sharing an id count once.
        val readyClips = clips.filter { it.sha256 in ready }.distinctBy { it.id }
        if (readyClips.isEmpty()) return null
        // History is trimmed to ids still in the list, so removed clips cannot block a round from
        // ending.
        val heard = previousHistory intersect clips.map { it.id }.toSet()
        // A lone ready clip may repeat back to back.
        val eligible = if (readyClips.size > 1) readyClips.filter { it.id != lastClipId } else readyClips
        val unheard = eligible.filter { it.id !in heard }
        // For example, with A, B, C ready, heard {A, B} and last B, C is picked and history
        // becomes {A, B, C}. On the next call, with last C, nothing is unheard, so A or B starts a
        // new round as the only history entry.
        val newRound = unheard.isEmpty()
        val clip = (if (newRound) eligible else unheard).random(random)
        val history = if (newRound) setOf(clip.id) else heard + clip.id
        return clip to history
    }

    /** Advances the DJ counter; a changed song range starts a new countdown. */
    private fun countDj(config: DjClipManifest, handoff: Long): AnnouncementCadence.Dj {
        val old = state.dj
        // A changed min or max restarts the countdown with a new target but keeps the last clip
        // and the pool histories.
        val current = old?.takeIf { it.minSongs == config.minSongs && it.maxSongs == config.maxSongs }
            ?: AnnouncementCadence.Dj(
                minSongs = config.minSongs,
                maxSongs = config.maxSongs,
                targetSongs = draw(config.minSongs, config.maxSongs),
                lastClipId = old?.lastClipId,
                heardByPool = old?.heardByPool.orEmpty(),
            )
        val songs = increment(current.songs, current.targetSongs)
        // The general pool's key is always kept alongside the configured playlist pools.
        val configuredPools = config.playlistPools.mapTo(mutableSetOf(poolKey(null))) { poolKey(it.playlistId) }
        return current.copy(
            songs = songs,
            dueAt = current.dueAt ?: handoff.takeIf { songs == current.targetSongs },
            // Drop history of pools that are no longer configured.
            heardByPool = current.heardByPool.filterKeys { it in configuredPools },
        )
    }

    /**
     * A counter never passes its limit and stays there until didStart resets it to 0.
     */
    private fun increment(songs: Int, limit: Int): Int = if (songs < limit) songs + 1 else limit

    /**
     * nextLong excludes its upper bound, so maxSongs + 1L makes the maximum reachable; for
     * example, 3..5 yields 3, 4 or 5. Adding as a Long avoids Int overflow.
     */
    private fun draw(minSongs: Int, maxSongs: Int): Int = random.nextLong(minSongs.toLong(), maxSongs + 1L).toInt()
}
