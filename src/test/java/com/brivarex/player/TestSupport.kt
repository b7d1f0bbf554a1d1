package com.brivarex.player

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.file.Files
import org.robolectric.Shadows.shadowOf

/** The stub server of stubs/, started once per test JVM on a free port of this machine. */
object StubServer {
    val origin: String by lazy { startStub().second }
}

/** Starts stubs/server.py on a free port over the data folder; returns the process and its origin. */
fun startStub(data: File = File("stubs/data")): Pair<Process, String> {
    val process = ProcessBuilder("python3", "stubs/server.py", "--port", "0", "--data", data.path).redirectErrorStream(true).start()
    Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
    val reader = process.inputStream.bufferedReader()
    val first = reader.readLine()
    Thread { reader.forEachLine { } }.apply { isDaemon = true }.start()
    return process to first.removePrefix("listening on ")
}

/** A copy of stubs/data that a test may change while its own stub serves it. */
fun stubDataCopy(): File = Files.createTempDirectory("stub-data").toFile().also { File("stubs/data").copyRecursively(it, overwrite = true) }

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
fun signIn(user: String = "shop", password: String = "harbor123", origin: String = StubServer.origin): PlayerContainer = appContainer().apply {
    waitUntil { ui.value.initialized }
    login(user, password, origin)
    waitUntil { loginDone() }
}

/** True once a login has failed, left a choice of branches, or synced its one branch. */
fun PlayerContainer.loginDone() = ui.value.run { error != null || branches.size > 1 || (!syncing && progress == "All music downloaded") }
