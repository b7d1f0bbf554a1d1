/*
 * Keeps the signed-in session, the offline grants per account and branch, and this device's id in
 * the app's private preferences as JSON. clear removes only the session: grants go one by one
 * through invalidateGrant, and the device id is made once and then stays across restarts.
 */
package com.brivarex.player.identity

import android.content.Context
import com.brivarex.player.api.OfflineGrant
import com.brivarex.player.api.SessionResult
import com.brivarex.player.api.json
import java.util.UUID

class CredentialStore(context: Context) {
    private val prefs = context.getSharedPreferences("credentials", Context.MODE_PRIVATE)

    val deviceId: String = prefs.getString("device_id", null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).commit() }

    fun load(): SessionResult? = prefs.getString("session", null)?.let { runCatching { json.decodeFromString(SessionResult.serializer(), it) }.getOrNull() }

    fun save(session: SessionResult) {
        prefs.edit().putString("session", json.encodeToString(SessionResult.serializer(), session)).commit()
    }

    fun clear() {
        prefs.edit().remove("session").commit()
    }

    private fun grantKey(accountId: String, branchId: String) = "grant/$accountId/$branchId"

    fun grant(accountId: String, branchId: String): OfflineGrant? = prefs.getString(grantKey(accountId, branchId), null)
        ?.let { runCatching { json.decodeFromString(OfflineGrant.serializer(), it) }.getOrNull() }

    fun saveGrant(grant: OfflineGrant) {
        prefs.edit().putString(grantKey(grant.accountId, grant.branchId), json.encodeToString(OfflineGrant.serializer(), grant)).commit()
    }

    fun invalidateGrant(accountId: String, branchId: String) {
        prefs.edit().remove(grantKey(accountId, branchId)).commit()
    }
}
