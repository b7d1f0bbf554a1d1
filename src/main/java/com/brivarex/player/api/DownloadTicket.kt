/*
 * Serializable download details: URL, expiry string, byte size and SHA-256 string.
 */
package com.brivarex.player.api

import kotlinx.serialization.Serializable

@Serializable
data class DownloadTicket(
    val url: String,
    val expiresAt: String,
    val bytes: Long,
    val sha256: String,
)
