/*
 * Serializable envelope that holds a list of BranchSummary records under the key branches.
 */
package com.brivarex.player.api

import kotlinx.serialization.Serializable

@Serializable
data class BranchesResponse(
    val branches: List<BranchSummary>,
)
