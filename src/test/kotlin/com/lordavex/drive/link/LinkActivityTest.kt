/*
 * Drives LinkActivity under Robolectric in each of its roles, with the other end of the link
 * running in the same process over loopback. For the receiver tests that other end is a LinkHost
 * streaming a green 400x200 view; for the host test it is a LinkReceiver found through a
 * LinkDiscovery browse. ports() picks the port numbers before each test, and tearDown stops
 * peerHost after it. Work on other threads is awaited with idleUntil, and what the receiver shows
 * is checked by sampling the centre pixel of the activity's drawn window.
 */
package com.lordavex.drive.link

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lordavex.drive.LinkActivity
import com.lordavex.drive.mainThreadEmptyComposeRule
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.NsdNetworkStub

/** Amni Link from LinkActivity: the other device is a LinkHost or LinkReceiver on loopback in this process. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NsdNetworkStub::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LinkActivityTest {
    @get:Rule val compose = mainThreadEmptyComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Each test closes the scenario it opens, either through use or through an explicit close.
     */
    private fun open(role: String) = ActivityScenario.launch<LinkActivity>(
        Intent(ctx, LinkActivity::class.java).putExtra(LinkActivity.EXTRA_ROLE, role))

    // The other device's host: a green view that records the touches injected into it.
    private val touches = mutableListOf<FloatArray>()
    /**
     * The view is laid out by hand and never attached to a window, so its 400x200 size holds
     * without a parent; the host streams it and its listener records each injected touch.
     */
    private val view = View(ctx).apply {
        setBackgroundColor(Color.GREEN)
        setOnTouchListener { _, e -> touches += floatArrayOf(e.actionMasked.toFloat(), e.x, e.y); true }
        layout(0, 0, 400, 200)
    }
    /**
     * The 64x32 stream has the same 2:1 shape as the 400x200 view, so the receiver-side touch
     * maths maps straight onto view pixels.
     */
    private val peerHost = LinkHost(width = 64, height = 32, fps = 12, quality = 80)
    /**
     * Volatile because it is written from the host's onClient callback and read by the test thread
     * inside idleUntil.
     */
    @Volatile private var peerLinked = false

    /**
     * Binding a ServerSocket to port 0 lets the OS choose a free port; the socket is closed at
     * once and only the number is kept in LinkProto, so the host binds there later.
     */
    @Before fun ports() {
        LinkProto.PORT = ServerSocket(0).use { it.localPort }
        LinkProto.VIDEO_PORT = ServerSocket(0).use { it.localPort }
    }

    @After fun tearDown() = peerHost.stop()

    private fun startPeerHost() {
        var listening = false
        // The test only blocks until the control socket is listening, which the host reports
        // through a status line with this prefix.
        peerHost.status = { if (it.startsWith("HOST · control :")) listening = true }
        peerHost.onClient = { peerLinked = it }
        peerHost.start { view }
        idleUntil { listening }
    }

    /**
     * Polls cond for up to 20 s. Each pass drains the paused main looper, lets Compose settle and
     * sleeps 10 ms so the socket threads can advance. When the deadline passes, the assertion
     * fails the test.
     */
    private fun idleUntil(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            Thread.sleep(10)
        }
    }

    /**
     * Samples the middle of the activity's window. A green channel above 200 with red below 60
     * means the host's green view is on screen.
     */
    private fun centrePixel(sc: ActivityScenario<LinkActivity>): Int {
        var px = 0
        var a: LinkActivity? = null
        sc.onActivity { a = it }
        // Drawn right after recomposing, with no queued frame handled in between: the receiver
        // recycles the frame it replaces, as a device's next frame recomposes before it draws.
        compose.runOnIdle {
            val v = a!!.window.decorView
            val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(b)); px = b.getPixel(v.width / 2, v.height / 2)
        }
        return px
    }

    @Test fun pickOpensTheChosenRole() {
        open(LinkActivity.ROLE_PICK).use { sc ->
            compose.onNodeWithText("HEAD-UNIT RECEIVER").performClick()
            // The click does not switch roles in place; it starts another LinkActivity, and the
            // role it carries is read from the shadow's next started intent.
            sc.onActivity { assertEquals(LinkActivity.ROLE_RECV, shadowOf(it).nextStartedActivity.getStringExtra(LinkActivity.EXTRA_ROLE)) }
        }
    }

    @Test fun hostAdvertisesAndStreamsToAReceiver_leavingClosesTheLink() {
        val sc = open(LinkActivity.ROLE_HOST)
        val peers = mutableListOf<LinkDiscovery.Peer>()
        // The host role advertises itself; browsing through the NsdNetworkStub shadow finds it and
        // gives the address used below.
        LinkDiscovery(ctx).browse(onPeer = { peers += it })
        idleUntil { peers.isNotEmpty() }
        var frame: Bitmap? = null
        var linked = false
        val rx = LinkReceiver().apply { onFrame = { frame = it }; connected = { linked = it }; connect(peers[0].host, peers[0].port) }
        idleUntil { frame != null }
        compose.onNodeWithText("LIVE").assertExists()
        // Closing the host activity must end the link, and the receiver sees that as
        // connected(false).
        sc.close()
        idleUntil { !linked }
        rx.stop()
    }

    @Test fun receiverConnectsByTypedAddress_showsFrames_sendsTouches_exitClosesTheLink() {
        startPeerHost()
        val sc = open(LinkActivity.ROLE_RECV)
        // The address is typed with blanks around it and no port, and the connection still reaches
        // the host listening on LinkProto.PORT.
        compose.onNode(hasSetTextAction()).performTextInput(" 127.0.0.1 ")
        compose.onNodeWithText("CONNECT").performClick()
        idleUntil { Color.green(centrePixel(sc)) > 200 && Color.red(centrePixel(sc)) < 60 }
        // The 2:1 frame is drawn fitted and centred: a touch a quarter down and three quarters across
        // the drawn frame lands at (300, 50) in the host's 400x200 view.
        compose.onRoot().performTouchInput {
            // Taking the drawn height as width/2 assumes the fitted frame is bounded by the screen
            // width, which holds only while the root is taller than half its width.
            val drawnH = width / 2f
            down(Offset(width * 0.75f, (height - drawnH) / 2f + drawnH * 0.25f)); up()
        }
        idleUntil { touches.isNotEmpty() }
        assertEquals(MotionEvent.ACTION_DOWN.toFloat(), touches[0][0])
        // A 3 px tolerance absorbs rounding between screen, frame and view coordinates.
        assertEquals(300f, touches[0][1], 3f); assertEquals(50f, touches[0][2], 3f)
        // EXIT is EXIT's own tap: the receiver finishes and the host gets no touch for it.
        val seen = touches.size
        compose.onNodeWithText("EXIT").performClick()
        var finishing = false
        // The flag is read before close(), so it shows that the EXIT click alone finished the
        // activity.
        sc.onActivity { finishing = it.isFinishing }
        assertTrue(finishing)
        sc.close()
        idleUntil { !peerLinked }
        assertEquals(seen, touches.size)
    }

    @Test fun receiverConnectsToAHostFoundByDiscovery() {
        startPeerHost()
        val nsd = LinkDiscovery(ctx).apply { advertise() }
        val sc = open(LinkActivity.ROLE_RECV)
        // Discovered hosts are listed as host:port text, and clicking the entry starts the
        // connection.
        compose.onNodeWithText("127.0.0.1:${LinkProto.PORT}").performClick()
        idleUntil { Color.green(centrePixel(sc)) > 200 }
        nsd.stop(); sc.close()
    }
}
