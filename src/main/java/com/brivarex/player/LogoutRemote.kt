/*
 * Calls remote logout and swallows any failure it throws.
 */
package com.brivarex.player

import com.brivarex.player.api.PlayerApi

class LogoutRemote(private val api: PlayerApi) {
    suspend operator fun invoke() { runCatching { api.logout() } }
}
