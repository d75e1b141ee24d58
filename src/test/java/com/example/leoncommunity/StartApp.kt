package com.example.leoncommunity

import java.io.File
import java.net.BindException
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.backend.Backend
import stubs.device.AndroidKeyStoreStub

/**
 * The start command (README "Start"), run only when named: `mvn -B -o test -Dtest=StartApp`.
 * It runs the app the way its host does: the backend stand-in on this machine (port leon.port,
 * 8787 unless set, or any free one when that is taken), then MainActivity through the manifest's
 * launcher intent; it prints what the first screen shows and writes a PNG of it to
 * target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val backend = Backend()
        val port = try { backend.start(Integer.getInteger("leon.port", 8787)) } catch (_: BindException) { backend.start(0) }
        System.setProperty("leon.api_base", backend.baseUrl)
        System.setProperty("leon.signal_base", backend.signalUrl)
        AndroidKeyStoreStub.install()
        try {
            println("Backend stand-in on http://127.0.0.1:$port")
            val s = Screen.launch()
            s.waitUntil("the first screen") { s.texts().isNotEmpty() }
            s.idle(500)
            println("First screen shows:")
            s.texts().filter { it.isNotBlank() }.forEach { println("  $it") }
            val png = s.screenshot(File("target/start-screen.png"))
            println("Screenshot: ${png.absolutePath}")
        } finally {
            backend.stop()
        }
    }
}
