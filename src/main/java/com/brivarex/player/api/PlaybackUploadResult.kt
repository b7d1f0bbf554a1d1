/*
 * Serializable result splitting submitted entries into accepted strings and rejection records.
 */
package com.brivarex.player.api

import kotlinx.serialization.Serializable

@Serializable
data class PlaybackUploadResult(
    val accepted: List<String>,
    val rejected: List<PlaybackRejection>,
)
