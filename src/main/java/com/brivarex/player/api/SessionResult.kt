/*
 * Carries a session token, its expiry text and its account.
 */
package com.brivarex.player.api

import kotlinx.serialization.Serializable

/**
 * Every field lacks a default, so decoding fails if one is missing.
 */
@Serializable
data class SessionResult(
    val token: String,
    val expiresAt: String,
    val account: Account,
)
