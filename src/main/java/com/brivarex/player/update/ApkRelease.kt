/*
 * Release metadata that ApkUpdateClient reads from the update server and validates.
 */
package com.brivarex.player.update

import kotlinx.serialization.Serializable

@Serializable
data class ApkRelease(val version: String, val versionCode: Long, val url: String, val sha256: String, val bytes: Long)
