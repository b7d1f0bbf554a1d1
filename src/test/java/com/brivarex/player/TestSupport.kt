package com.brivarex.player

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf

/** The stub server of stubs/, started once per test JVM on a free port of this machine. */
object StubServer {
    val origin: String by lazy {
        val process = ProcessBuilder("python3", "stubs/server.py", "--port", "0").redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val reader = process.inputStream.bufferedReader()
        val first = reader.readLine()
        Thread { reader.forEachLine { } }.apply { isDaemon = true }.start()
        first.removePrefix("listening on ")
    }
}

/** Runs the main looper, and lets the IO threads work, until the condition holds. */
fun waitUntil(timeoutMs: Long = 30_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

fun appContainer(): PlayerContainer = ApplicationProvider.getApplicationContext<PlayerApplication>().container

/** Signs the app's container in to the stub server; with one branch, login also runs its first sync. */
fun signIn(user: String = "shop", password: String = "harbor123"): PlayerContainer = appContainer().apply {
    waitUntil { ui.value.initialized }
    login(user, password, StubServer.origin)
    waitUntil { loginDone() }
}

/** True once a login has failed, left a choice of branches, or synced its one branch. */
fun PlayerContainer.loginDone() = ui.value.run { error != null || branches.size > 1 || (!syncing && progress == "All music downloaded") }
