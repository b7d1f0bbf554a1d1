/*
 * Clears stored credentials first, then clears the account's store data only when a session was
 * given.
 */
package com.brivarex.player

import com.brivarex.player.api.SessionResult

class ClearAccount(private val container: PlayerContainer, private val session: SessionResult?) {
    suspend operator fun invoke() {
        container.credentials.clear()
        session?.let { container.store.clearAccount(it.account.id) }
    }
}
