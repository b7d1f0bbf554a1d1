/*
 * Drives MainActivity under Robolectric against the shared stub server and checks what the Compose
 * screen shows and which intents it sends. Each test writes the server preferences and launches
 * the activity through launch(), then works the UI only through text and content-description
 * helpers, which wait by pumping the main looper. Services and activities the app starts are read
 * from Robolectric's shadow of the application. The app's container, reached through
 * appContainer(), is used to read or change state directly, and the scenario is closed after every
 * test.
 */
package com.brivarex.player

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.brivarex.player.sound.SoundSettingsStore
import java.io.File
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * An empty rule, because ActivityScenario launches the activity inside each test; the rule
     * only finds whatever Compose hierarchy is on screen then.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Remembered by launch() so close() can end the activity after each test; it stays null in
     * tests that never launch.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun close() { scenario?.close() }

    /**
     * commit() writes synchronously, so the activity sees both origins on its first read. With the
     * default null, putString removes "update_origin", so no update server is configured.
     */
    private fun launch(updateOrigin: String? = null): ActivityScenario<MainActivity> {
        app.getSharedPreferences("player_settings", Context.MODE_PRIVATE).edit()
            .putString("origin", StubServer.origin).putString("update_origin", updateOrigin).commit()
        return ActivityScenario.launch(MainActivity::class.java).also { scenario = it }
    }

    /**
     * Substring matching lets multi-line or partly shown labels count. waitUntil fails after its
     * timeout if the text never appears.
     */
    private fun shown(text: String) = waitUntil { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Waits with a substring match, but the click itself needs exactly one node whose whole text
     * equals the argument.
     */
    private fun click(text: String) { shown(text); compose.onNodeWithText(text).performScrollTo().performClick() }

    /**
     * Does not wait, so the described node must already be on screen.
     */
    private fun tap(description: String) = compose.onNodeWithContentDescription(description).performScrollTo().performClick()

    /**
     * Replaces the field's whole text, so a repeated call leaves only the new value.
     */
    private fun type(field: String, value: String) = compose.onNodeWithText(field).performScrollTo().performTextReplacement(value)

    @Test fun signInWithTypedCredentialsShowsThePlaylists() {
        launch()
        shown("Sign in")
        type("Server", StubServer.origin)
        // performTextInput appends to the field, so it is only right while the password field is
        // still empty.
        compose.onNodeWithText("Password").performTextInput("harbor123")
        // A username of only spaces must leave Sign in disabled; a real name enables it.
        type("Username or email", "   ")
        compose.onNodeWithText("Sign in").assertIsNotEnabled()
        type("Username or email", "shop")
        compose.onNodeWithText("Sign in").assertIsEnabled()
        click("Sign in")
        shown("Morning Mix")
        shown("Evening Jazz")
        assertEquals("Main Street", appContainer().ui.value.playback.branchName)
    }

    @Test fun wrongPasswordAndBadOriginsShowErrors() {
        launch()
        // Rewrites all three fields on every attempt, so nothing from the previous attempt carries
        // over.
        fun attempt(origin: String, password: String, error: String) {
            type("Server", origin); type("Username or email", "shop"); type("Password", password)
            click("Sign in"); shown(error)
        }
        shown("Sign in")
        attempt("music.example.com", "harbor123", "Use a server origin such as https://music.example.com")
        attempt("ftp://x", "harbor123", "Production servers require HTTPS")
        attempt(StubServer.origin, "wrong", "Invalid username or password")
        // Dismissing must clear the error from the screen, and no session may be left behind.
        click("Dismiss")
        compose.onNodeWithText("Invalid username or password", substring = true).assertDoesNotExist()
        assertNull(appContainer().ui.value.session)
    }

    @Test fun savedPlayingIntentSendsRestoreOnAFreshStart() {
        app.getSharedPreferences("player_settings", Context.MODE_PRIVATE).edit().putString("origin", StubServer.origin).commit()
        // The "previous process": a separate container signs in and stores a playing intent, then stops.
        val before = PlayerContainer(app).apply {
            waitUntil { ui.value.initialized }
            login("shop", "harbor123", StubServer.origin)
            waitUntil { !ui.value.syncing && ui.value.progress == "All music downloaded" }
        }
        val account = before.ui.value.session!!.account.id
        // The intent to play must reach the store before the scope is cancelled, hence the wait on
        // the stored playback.
        before.engine.playIntent(true)
        waitUntil { runBlocking { before.store.playback(account) }.playingIntent }
        before.scope.cancel()
        launch()
        shown("Morning Mix")
        // On a fresh start with a saved playing intent, the app is expected to start its service
        // with the RESTORE action.
        waitUntil { shadowOf(app).peekNextStartedService() != null }
        assertEquals("RESTORE", shadowOf(app).nextStartedService.action)
    }

    @Test fun branchListChoosesRefetchesAndReturns() {
        launch()
        val c = signIn("books", "books123")
        shown("Where are we\nplaying today?")
        shown("Downtown"); shown("Airport")
        // Emptying the branch list in the UI state hides the choices, so "Change branch" has to
        // fetch them again.
        c.ui.update { it.copy(branches = emptyList()) }
        waitUntil { compose.onAllNodesWithText("Downtown").fetchSemanticsNodes().isEmpty() }
        click("Change branch")
        shown("Downtown"); shown("Airport")
        click("Downtown")
        click("Settings")
        assertEquals("br-downtown", c.engine.state.branchId)
        click("Change branch")
        shown("Where are we\nplaying today?")
        shown("Airport")
    }

    @Test fun nowPlayingOpensFromTheBottomBar() {
        launch()
        signIn()
        click("Morning Mix")
        click("Sunrise Stroll")
        // nextStartedService takes the intent off Robolectric's queue, so each later call sees
        // only what was started afterwards.
        val play = shadowOf(app).nextStartedService
        assertEquals("PLAY_TRACK", play.action)
        assertEquals("tr-sunrise", play.getStringExtra("trackId"))
        compose.onNodeWithText("Ready to play").performClick()
        shown("NOW PLAYING")
        listOf("Play music", "Next", "Previous").forEach { compose.onNodeWithContentDescription(it).assertIsEnabled() }
        tap("Next")
        assertEquals("NEXT", shadowOf(app).nextStartedService.action)
        compose.onNodeWithContentDescription("Close now playing").performClick()
        shown("Settings")
        compose.onNodeWithText("NOW PLAYING").assertDoesNotExist()
    }

    @Test fun soundSettingsAreSavedAcrossRecreation() {
        val scenario = launch()
        signIn()
        click("Settings"); click("Equalizer")
        tap("Enable equalizer")
        click("Jazz")
        waitUntil { appContainer().sound.settings.value.preset == "Jazz" }
        // Moving one band off the Jazz curve must turn the preset into "Custom"; the other five
        // gains checked below stay as the Jazz preset set them.
        compose.onNodeWithContentDescription("60 Hz equalizer band").performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(5f) }
        tap("Back to settings")
        click("Playback")
        compose.onNodeWithContentDescription("Crossfade duration").performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(6f) }
        shown("6 seconds")
        // Recreating the activity and reading a fresh SoundSettingsStore proves the settings were
        // persisted, not only held in memory.
        scenario.recreate()
        val saved = SoundSettingsStore(app).settings.value
        assertTrue(saved.eqEnabled)
        assertEquals("Custom", saved.preset)
        assertEquals(listOf(5f, 1f, -1f, 1f, 2f, 3f), saved.gains)
        assertEquals(6, saved.crossfadeSeconds)
        click("Settings"); click("Playback")
        shown("6 seconds")
    }

    @Test fun removeUnusedDownloadsDeletesAStrayFile() {
        launch()
        val c = signIn()
        // A file in the downloads root that no track of the manifest uses; the cleanup must delete
        // it.
        val stray = File(c.files().root, "0".repeat(64) + ".mp3").apply { writeText("old") }
        click("Settings"); click("Remove unused downloads")
        waitUntil { !stray.exists() }
        // The cleanup must not touch real downloads: every manifest track still verifies.
        assertTrue(c.engine.manifest!!.tracks.all(c.files()::verified))
    }

    @Test fun updateIsOfferedDownloadedAndRejectedWhenUnsigned() {
        launch(updateOrigin = StubServer.origin)
        signIn()
        // Allowing package installs makes the failed verification, not a missing permission, the
        // reason no installer opens.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        click("Settings")
        shown("Version 1.0.18 is available")
        click("Update app")
        shown("Couldn’t download or verify the update. Tap Update app to try again.")
        assertNull(shadowOf(app).nextStartedActivity)
        // A download that fails verification must leave nothing in the app-updates cache folder.
        assertTrue(File(app.cacheDir, "app-updates").listFiles().orEmpty().isEmpty())
    }

    @Test fun updateIsComparedWithTheInstalledVersionCode() {
        val data = stubDataCopy()
        // Works only while the stub catalog keeps this exact spacing. Version code 20 is still
        // above the installed 10, so the update must still be offered.
        File(data, "catalog.json").run { writeText(readText().replace("\"versionCode\": 25", "\"versionCode\": 20")) }
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 10
        launch(updateOrigin = startStub(data).second)
        signIn()
        click("Settings")
        shown("Version 1.0.18 is available")
    }

    @Test fun privacyLinkOpensThePolicy() {
        launch()
        click("Política de privacidad")
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The policy opens as a plain VIEW intent on the policy address, outside the app.
        assertEquals(Uri.parse("https://player.example/privacy"), opened.data)
    }
}
