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
) : suspend (Set<String>) -> Unit {
    override suspend fun invoke(announcements: Set<String>) {
        publishAnnouncements(container, session, generation, branch, announcements)
    }
}

/**
 * Publishes the ready announcement hashes, minus known failures, only while this session
 * generation and branch are still the active ones.
 */
fun publishAnnouncements(
    container: PlayerContainer,
    session: SessionResult,
    generation: Int,
    branch: String,
    ready: Set<String>,
) {
    if (container.current(session, generation) && container.engine.state.branchId == branch) {
        container.announcementHashes = ready - container.failedAnnouncements
    }
}
