/*
 * Reports the branch's sync status with the exception message; runCatching keeps a failed report
 * from throwing to the caller.
 */
package com.brivarex.player

import com.brivarex.player.api.PlayerApi

suspend fun reportSyncStatus(api: PlayerApi, container: PlayerContainer, branch: String, ready: Boolean, e: Exception) = runCatching { api.reportStatus(container.credentials.deviceId, branch, container.engine.manifest?.revision, null, ready, e.message) }
