/*
 * Checks that CredentialStore keeps its data across new instances on the same context: offline
 * grants keyed by account and branch, the saved session, and a device id that clear() does not
 * change.
 */
package com.brivarex.player.identity

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.brivarex.player.api.Account
import com.brivarex.player.api.OfflineGrant
import com.brivarex.player.api.SessionResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CredentialStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private fun grant(account: String, branch: String) = OfflineGrant(account, branch, "2024-01-01T00:00:00Z", "2024-01-02T00:00:00Z")

    @Test
    fun grantsAreKeptPerAccountAndBranchAndClearKeepsTheDevice() {
        val store = CredentialStore(context)
        val grants = listOf(grant("a1", "b1"), grant("a1", "b2"), grant("a2", "b1"))
        grants.forEach(store::saveGrant)
        // Only the a1/b1 grant goes; a1/b2 and a2/b1 share one part of its key and must stay.
        store.invalidateGrant("a1", "b1")
        val session = SessionResult("tok", "2024-01-02T00:00:00Z", Account("a1", "shop", "player", "o1", "Org"))
        store.save(session)
        val reopened = CredentialStore(context)
        assertEquals(session, reopened.load())
        assertEquals(store.deviceId, reopened.deviceId)
        // clear() removes the session but keeps both the device id and the remaining grants, as
        // the checks on the cleared instance show.
        reopened.clear()
        val cleared = CredentialStore(context)
        assertNull(cleared.load())
        assertEquals(store.deviceId, cleared.deviceId)
        assertEquals(listOf(null, grants[1], grants[2]), grants.map { cleared.grant(it.accountId, it.branchId) })
    }
}
