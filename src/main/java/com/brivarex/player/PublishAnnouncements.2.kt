/*
 * Publishes the ready announcement hashes, minus known failures, only while this session
 * generation and branch are still the active ones.
 */
package com.brivarex.player

import com.brivarex.player.api.SessionResult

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
