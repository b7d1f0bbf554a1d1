/*
 * Serializable account record pairing a user's identity and role with their organization.
 */
package com.brivarex.player.api

import kotlinx.serialization.Serializable

@Serializable
data class Account(
    val id: String,
    val username: String,
    val role: String,
    val organizationId: String,
    val organizationName: String,
)
