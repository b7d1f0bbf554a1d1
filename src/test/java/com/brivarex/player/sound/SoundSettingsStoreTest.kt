/*
 * Checks that SoundSettingsStore keeps settings in the app context, so a new store reads back, in
 * normalized form, what an earlier store saved.
 */
package com.brivarex.player.sound

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SoundSettingsStoreTest {
    @Test
    fun savedSettingsSurviveANewStore() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // With nothing saved, the store reports the default settings.
        assertEquals(SoundSettings(), SoundSettingsStore(context).settings.value)
        // The 20 dB band is out of range, so the value read back is the normalized copy, not the
        // one passed in.
        val value = SoundSettings(true, listOf(3f, -2f, 0f, 1f, 20f, -5f), "Custom", 7, false)
        SoundSettingsStore(context).update(value)
        assertEquals(value.normalized(), SoundSettingsStore(context).settings.value)
    }
}
