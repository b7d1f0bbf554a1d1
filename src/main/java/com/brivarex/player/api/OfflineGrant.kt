/*
 * Serializable account and branch authorization window; timestamps stay as unparsed strings.
 */
package com.brivarex.player.api

import kotlinx.serialization.Serializable

@Serializable
data class OfflineGrant(
    val accountId: String,
    val branchId: String,
    val authorizedAt: String,
    val expiresAt: String,
)
