/*
 * Exercises PlayerContainer on its own, without an activity, against the stub server or a private
 * stub started over a copied data folder. Most tests sign in through signIn(), then call container
 * methods and read its ui state, the PlayerStore and the CredentialStore to check sign-in, sync
 * errors, restarts, usage reporting and sign-out.
 */
package com.brivarex.player

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.brivarex.player.analytics.PlaybackEvent
import com.brivarex.player.api.ApiException
import com.brivarex.player.api.PlayerApi
import java.io.File
import java.time.Duration
import java.time.Instant
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerContainerTest {
    /**
     * Runs a blocking call on a thread of its own and waits for it, so the call never runs on the
     * test's main thread.
     */
    private fun offMain(block: () -> Unit) = thread { block() }.join()

    @Test fun signInChoosesTheOnlyBranchAndSyncsIt() {
        val c = signIn()
        val account = c.ui.value.session!!.account.id
        assertEquals("br-main-street", c.engine.state.branchId)
        assertEquals("All music downloaded", c.ui.value.progress)
        assertEquals(1f, c.ui.value.downloadFraction)
        assertTrue(c.ui.value.ready)
        val stored = runBlocking { c.store.activeManifest(account, "br-main-street") }!!
        assertTrue(stored.tracks.isNotEmpty() && stored.tracks.all(c.files()::verified))
    }

    @Test fun unauthorizedManifestRevokesTheSession() {
        val c = signIn()
        val api = c.api()
        // Ending the server session leaves the container's token invalid, so the next sync must
        // treat the reply as a revoked session.
        offMain { api.logout() }
        c.requestSync()
        waitUntil { c.ui.value.session == null }
        assertEquals("Your session or branch access changed. Please log in again.", c.ui.value.error)
        assertTrue(c.ui.value.initialized)
        assertNull(c.credentials.load())
    }

    @Test fun onlyAnUnreachableServerMakesSyncOffline() {
        val data = stubDataCopy()
        val (server, origin) = startStub(data)
        val c = signIn(origin = origin)
        // Invalid JSON makes the server answer with an error while it stays reachable; that must
        // be reported as an error, not as offline.
        File(data, "catalog.json").writeText("{")
        assertFalse(runBlocking { c.sync() })
        assertFalse(c.ui.value.offline)
        assertTrue(c.ui.value.error!!.contains("Server error"))
        // Only once the process is gone does sync report offline, with no error text.
        server.destroy()
        server.waitFor()
        assertFalse(runBlocking { c.sync() })
        assertTrue(c.ui.value.offline)
        assertNull(c.ui.value.error)
    }

    @Test fun restartRestoresSessionPlaybackAndCachedMusic() {
        val c = signIn()
        val account = c.ui.value.session!!.account.id
        assertTrue(c.manual("pl-evening"))
        waitUntil { runBlocking { c.store.playback(account) }.manualId == "pl-evening" }
        // A second container on the same context must rebuild session, selected playlist and ready
        // music from what the first one stored.
        val restarted = PlayerContainer(ApplicationProvider.getApplicationContext())
        waitUntil { restarted.ui.value.initialized }
        assertEquals(c.ui.value.session, restarted.ui.value.session)
        assertEquals("pl-evening", restarted.ui.value.playback.manualId)
        assertEquals("pl-evening", restarted.engine.selectedPlaylist())
        assertTrue(restarted.ui.value.ready)
    }

    @Test fun playingTimeIsQueuedAndUploadedAndRejectionsShown() {
        val c = signIn()
        val account = c.ui.value.session!!.account.id
        c.playbackChanged(true)
        // Advances Robolectric's main looper clock two seconds so the play span has a length
        // before playback stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        c.playbackChanged(false)
        waitUntil { runBlocking { c.store.pending(account) }.size == 1 }
        runBlocking { c.uploadAnalytics() }
        assertTrue(runBlocking { c.store.pending(account) }.isEmpty())
        assertEquals("", c.ui.value.analyticsNotice)
        val now = Instant.now()
        runBlocking {
            // End before start, so the server rejects this event and its reason is shown in the
            // notice.
            c.store.enqueue(PlaybackEvent("bad", account, c.credentials.deviceId, "br-main-street", now.minusSeconds(10).toString(), now.minusSeconds(20).toString()))
            c.uploadAnalytics()
        }
        assertEquals("Some usage reports were rejected: end not after start", c.ui.value.analyticsNotice)
    }

    @Test fun signOutClearsTheAccountAndEndsTheRemoteSession() {
        val c = signIn()
        val session = c.ui.value.session!!
        c.logout()
        waitUntil { c.ui.value.session == null }
        assertTrue(c.ui.value.initialized)
        assertNull(c.credentials.load())
        assertTrue(runBlocking { c.store.cachedManifests(session.account.id) }.isEmpty())
        // Retried until the old token gets 401, since the remote logout can finish after the local
        // state is cleared.
        waitUntil {
            var status = 0
            offMain { status = (runCatching { PlayerApi(c.origin, { session.token }).branches() }.exceptionOrNull() as? ApiException)?.status ?: 0 }
            status == 401
        }
    }
}
