/*
 * Logs in with username and password through container.api(null), returning the new session
 * result.
 */
package com.brivarex.player

import com.brivarex.player.api.SessionResult

class Login(private val container: PlayerContainer, private val username: String, private val password: String) {
    suspend operator fun invoke(): SessionResult = container.api(null).login(username, password)
}
