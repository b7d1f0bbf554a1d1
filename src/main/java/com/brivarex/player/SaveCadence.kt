/*
 * Holds an account, branch and announcement cadence, and writes all three to the container's store
 * when invoked.
 */
package com.brivarex.player

import com.brivarex.player.playback.AnnouncementCadence

class SaveCadence(
    private val container: PlayerContainer,
    private val account: String,
    private val branch: String,
    private val cadence: AnnouncementCadence,
) {
    suspend operator fun invoke() {
        container.store.saveAnnouncementCadence(account, branch, cadence)
    }
}
