/*
 * Hands a session result to the container's credentials, saving it when invoked.
 */
package com.brivarex.player

import com.brivarex.player.api.SessionResult

class SaveSession(private val container: PlayerContainer, private val session: SessionResult) {
    suspend operator fun invoke() {
        container.credentials.save(session)
    }
}
