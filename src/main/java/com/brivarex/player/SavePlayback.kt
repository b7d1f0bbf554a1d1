/*
 * Writes one account's saved playback value to the container's store each time it is invoked.
 */
package com.brivarex.player

import com.brivarex.player.api.SavedPlayback

class SavePlayback(private val container: PlayerContainer, private val account: String, private val value: SavedPlayback) {
    suspend operator fun invoke() {
        container.store.savePlayback(account, value)
    }
}
