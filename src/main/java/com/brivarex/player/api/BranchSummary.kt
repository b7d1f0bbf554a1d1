/*
 * Serializable record describing one branch, carrying its timezone and an integer revision.
 */
package com.brivarex.player.api

import kotlinx.serialization.Serializable

@Serializable
data class BranchSummary(
    val id: String,
    val name: String,
    val timezone: String,
    val revision: Int,
)
