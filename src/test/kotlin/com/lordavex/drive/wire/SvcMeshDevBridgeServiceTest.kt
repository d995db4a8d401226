/*
 * Starts MeshDevBridgeService, connects to its fixed port on the loopback address and sends one
 * HTTP request, checking the status line and body that come back.
 */
package com.lordavex.drive.wire

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.net.Socket
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SvcMeshDevBridgeServiceTest {
    // The request-line split is blank in the source, so every request ends at its 400 branch.
    @Test fun bridgeListensAndAnswersARequest() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        MeshDevBridgeService.start(app)
        val ctl = Robolectric.buildService(MeshDevBridgeService::class.java, shadowOf(app).nextStartedService).create()
        try {
            var sock: Socket? = null
            val deadline = System.currentTimeMillis() + 15_000
            while (sock == null && System.currentTimeMillis() < deadline) {
                // Attempts repeat every 50 ms for up to 15 s, since the port may not be bound yet;
                // a refused connect becomes null.
                sock = runCatching { Socket("127.0.0.1", MeshDevBridgeService.PORT) }.getOrNull() ?: run { Thread.sleep(50); null }
            }
            sock!!.use { s ->
                s.getOutputStream().write("GET /health HTTP/1.1\r\nHost: x\r\n\r\n".toByteArray())
                // readText returns only when the server closes the connection, so this also
                // requires that it does.
                val reply = s.getInputStream().bufferedReader().readText()
                assertEquals("HTTP/1.1 400 Err", reply.lineSequence().first())
                assertEquals("bad request", reply.substringAfter("\r\n\r\n"))
            }
        } finally {
            // Destroyed in finally so the service stops even when an assertion fails.
            ctl.destroy()
        }
    }
}
