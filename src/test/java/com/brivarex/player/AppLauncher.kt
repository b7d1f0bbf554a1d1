package com.brivarex.player

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as its host does here: MainActivity under Robolectric with its "origin" and
 * "update_origin" preferences pointed at -Dorigin (the stub server), signed in when -Duser and
 * -Dpassword are given; prints the text the screen shows and saves target/screen.png. Not a test:
 * the README's start command runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val origin = System.getProperty("origin", "http://127.0.0.1:8080")
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("player_settings", Context.MODE_PRIVATE)
            .edit().putString("origin", origin).putString("update_origin", origin).commit()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val container = appContainer()
            waitUntil { container.ui.value.initialized }
            System.getProperty("user")?.let { user ->
                container.login(user, System.getProperty("password", ""), origin)
                waitUntil { container.loginDone() }
            }
            compose.waitForIdle()
            fun texts(node: SemanticsNode): List<String> =
                (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)) + node.children.flatMap(::texts)
            println(texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString("\n"))
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
    }
}
