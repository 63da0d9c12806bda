/*
 * Shared test helpers: StubBackend runs the stub server as a child Java process once per test JVM
 * and points Constant.HTTP_URL at it, and idleUntil pumps the main looper until a condition holds.
 */
package com.belvetec.allvpn

import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The stub backend (stubs/StubServer.java), started once for all tests on a free port. */
object StubBackend {
    private val url: String by lazy {
        val java = ProcessHandle.current().info().command().orElse("java")
        val process = ProcessBuilder(java, "stubs/StubServer.java", "0")
            .directory(File(System.getProperty("user.dir"))).redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        // Port 0 lets the server take a free port, and the address is read from its first line of
        // output, after "on ".
        val line = process.inputStream.bufferedReader().readLine() ?: error("stub server did not start")
        line.substringAfter("on ").trim()
    }

    /** Points the app at the stub server. */
    fun use() {
        Constant.HTTP_URL = url
    }
}

/** Runs the main looper until [done] holds, as replies arrive from OkHttp's threads. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 15000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    fail("timed out")
}
