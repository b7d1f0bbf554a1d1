/*
 * Binds container, session, generation and branch so a callback given only an announcement set can
 * publish it.
 */
package com.brivarex.player

import com.brivarex.player.api.SessionResult

class PublishAnnouncements(
    private val container: PlayerContainer,
    private val session: SessionResult,
    private val generation: Int,
    private val branch: String,
) {
    suspend operator fun invoke(announcements: Set<String>) {
        publishAnnouncements(container, session, generation, branch, announcements)
    }
}
