package com.lordavex.drive.link

import android.graphics.Bitmap
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.lordavex.drive.idleUntil
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.NsdNetworkStub

/** A host and a receiver of Amni Link in one process, over loopback TCP. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, shadows = [NsdNetworkStub::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LinkLoopbackTest {
    private val touches = mutableListOf<FloatArray>()
    private val view = View(ApplicationProvider.getApplicationContext()).apply {
        setBackgroundColor(Color.GREEN)
        setOnTouchListener { _, e -> touches += floatArrayOf(e.actionMasked.toFloat(), e.x, e.y); true }
        layout(0, 0, 400, 200)
    }
    private val host = LinkHost(width = 64, height = 32, fps = 12, quality = 80)
    @Volatile private var hostStatus = ""
    private var rx: LinkReceiver? = null

    private fun startHost() {
        // Free ports: the given 17321/17322 may be taken on the machine running the tests.
        LinkProto.PORT = java.net.ServerSocket(0).use { it.localPort }
        LinkProto.VIDEO_PORT = java.net.ServerSocket(0).use { it.localPort }
        host.status = { hostStatus = it }
        host.start { view }
        idleUntil("host listening") { hostStatus.startsWith("HOST · control :${LinkProto.PORT}") }
    }

    @After fun tearDown() { rx?.stop(); host.stop() }

    @Test fun receiverGetsConfigAndFrames_andItsTouchIsInjectedAtTheHost() {
        startHost()
        var size = 0 to 0
        var frame: Bitmap? = null
        rx = LinkReceiver().apply {
            onVideoSize = { w, h -> size = w to h }
            onFrame = { frame = it }
            connect("127.0.0.1")
        }
        // Config comes on the control channel and frames on the video one: either may come first.
        idleUntil("a frame and the config") { frame != null && size != (0 to 0) }
        assertEquals(64 to 32, size)
        assertEquals(64, frame!!.width)
        // The streamed picture is the host's green view.
        val px = frame!!.getPixel(32, 16)
        assertTrue(Color.green(px) > 200 && Color.red(px) < 60 && Color.blue(px) < 60)
        rx!!.sendTouch(LinkProto.TOUCH_DOWN, 0.5f, 0.25f)
        idleUntil("touch injected") { touches.isNotEmpty() }
        val t = touches[0]
        assertEquals(MotionEvent.ACTION_DOWN.toFloat(), t[0])
        assertEquals(200f, t[1], 0.01f); assertEquals(50f, t[2], 0.01f)
    }

    @Test fun receiverFindsTheAdvertisedHostAndConnectsToIt() {
        startHost()
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        val hostNsd = LinkDiscovery(ctx)
        hostNsd.advertise()
        val peers = mutableListOf<LinkDiscovery.Peer>()
        val recvNsd = LinkDiscovery(ctx)
        recvNsd.browse(onPeer = { peers += it })
        assertEquals(1, peers.size)
        assertTrue(peers[0].name.startsWith("AmniDrive-"))
        var frame: Bitmap? = null
        rx = LinkReceiver().apply { onFrame = { frame = it }; connect(peers[0].host, peers[0].port) }
        idleUntil("a frame") { frame != null }
        hostNsd.stop(); recvNsd.stop()
    }

    @Test fun hostAnswersHelloWithAckAndVideoConfig_andPingWithPong() {
        startHost()
        // A video peer first, so frames go there and the control socket carries only replies.
        // The video server binds on its own thread, after the control one reports.
        var video: Socket? = null
        idleUntil("video server") { video = runCatching { Socket("127.0.0.1", LinkProto.VIDEO_PORT) }.getOrNull(); video != null }
        idleUntil("video peer") { hostStatus.startsWith("HOST · video channel") }
        Socket("127.0.0.1", LinkProto.PORT).use { s ->
            LinkProto.write(s.getOutputStream(), LinkProto.HELLO, LinkProto.helloPayload("RECV", "test"))
            val ack = LinkProto.read(s.getInputStream())!!
            assertEquals(LinkProto.HELLO_ACK, ack.first)
            assertEquals("HOST" to "AmniDrive", LinkProto.parseHello(ack.second))
            val cfg = LinkProto.read(s.getInputStream())!!
            assertEquals(LinkProto.VIDEO_CFG, cfg.first)
            assertTrue(intArrayOf(64, 32, 12, 80).contentEquals(LinkProto.parseVideoCfg(cfg.second)))
            LinkProto.write(s.getOutputStream(), LinkProto.PING)
            // The HELLO sent above is answered with a second HELLO_ACK before the PONG.
            assertEquals(LinkProto.HELLO_ACK, LinkProto.read(s.getInputStream())!!.first)
            assertEquals(LinkProto.PONG, LinkProto.read(s.getInputStream())!!.first)
        }
        video!!.close()
    }

}
