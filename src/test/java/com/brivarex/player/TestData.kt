/*
 * Builders for manifest objects and instants used by the unit tests, with defaults so each test
 * names only what it checks.
 */
package com.brivarex.player

import com.brivarex.player.api.BranchManifest
import com.brivarex.player.api.PlaylistManifest
import com.brivarex.player.api.PlaylistRule
import com.brivarex.player.api.TrackManifest
import java.security.MessageDigest
import java.time.Instant

/**
 * Lower-case hex of the SHA-256 digest, two characters per byte.
 */
fun sha256Of(b: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

/**
 * Deterministic bytes, so the same n and seed always give the same content and digest.
 */
fun bytesOf(n: Int, seed: Int = 1) = ByteArray(n) { (it * 31 + seed).toByte() }

/**
 * The track's sha256 is computed from data, so a test can make a file that verifies against it.
 */
fun trackOf(id: String, data: ByteArray = id.toByteArray()) = TrackManifest(id, id, "x", data.size.toLong(), sha256Of(data), 180_000)

fun ruleOf(playlist: String, start: Int, end: Int, vararg days: Int) = PlaylistRule(playlist, days.toList(), start, end, false)

/**
 * Unless given, tracks come from every id named by any playlist, and the default is the first
 * playlist; an empty map makes first() throw.
 */
fun branchOf(
    playlists: Map<String, List<String>>,
    tracks: List<TrackManifest> = playlists.values.flatten().distinct().map { trackOf(it) },
    default: String = playlists.keys.first(),
    schedules: List<PlaylistRule> = emptyList(),
    availability: List<PlaylistRule> = emptyList(),
    timezone: String = "UTC",
) = BranchManifest("b1", 1, timezone, default, playlists.map { (id, t) -> PlaylistManifest(id, id, t) }, tracks, schedules, availability)

fun at(s: String): Instant = Instant.parse(s)
