package com.lordavex.drive.wire

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaCodec
import stubs.AaHeadUnitStub

/** The phone's side of the link against the stand-in head unit, over loopback TCP. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AaLinkTest {
    class Screen : Activity() {
        val touches = mutableListOf<Int>()
        override fun onCreate(b: Bundle?) {
            super.onCreate(b)
            setContentView(View(this).apply {
                setBackgroundColor(Color.RED)
                setOnTouchListener { _, e -> touches += e.actionMasked; true }
            })
        }
    }

    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val hu = AaHeadUnitStub()
    private val log = java.util.concurrent.CopyOnWriteArrayList<String>()
    private var engine: AmniProjectionEngine? = null
    private var session: Thread? = null
    private var result: AaPostTls.Result? = null
    private lateinit var screen: Screen

    @Before fun setUp() {
        // The shadow codec passes frames through; give it room for an 800x480 NV12 frame.
        val size = 800 * 480 * 3 / 2
        ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(size, size) { i, o -> o.put(i) })
        val ss = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        hu.connect(ss.localPort)
        val io = TcpAaIo(ss.accept().also { ss.close() }) { log += it }
        // The program's order: version exchange, TLS inside the framed link, then the live session.
        session = thread {
            val nego = AaAapVersion.negotiateBulk(io, { log += it }, 6_000)
            val ssl = AoaSslSession.fromBulk(ctx, io) { log += it }
            if (ssl.handshakeFramedBulk(io, 8_000, nego.sslBodies)) {
                result = AaPostTls.runLiveSession(io, ssl, { log += it }, 30_000) { spec ->
                    AmniProjectionEngine(ctx, spec.width, spec.height, spec.dpi, spec.fps,
                        spec.widthMargin, spec.heightMargin).also { engine = it }
                }
            }
        }
    }

    @After fun tearDown() { hu.drop(); session?.join(5_000) }

    /** The app's screen comes to the front once projection starts, as its launch intent asks. */
    private fun showScreen() {
        await("engine") { engine?.isRunning == true }
        screen = Robolectric.buildActivity(Screen::class.java).setup().get()
    }

    private fun await(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue("$what: ${hu.log} ${log.takeLast(15)}", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    @Test fun linkComesUpAndCarGetsVideoOfTheScreen() {
        showScreen()
        val seen = hu.videoFrames
        await("video") { hu.videoFrames >= seen + 3 }
        assertEquals(1 to 7, hu.versionReply)
        assertTrue(hu.tlsUp)
        assertEquals(listOf(1, 2, 3, 4), hu.opened.sorted())
        val frame = hu.lastVideoFrame!!
        assertEquals(800 * 480 * 3 / 2, frame.size)
        // The red screen, as NV12 luma.
        assertEquals(82, frame[240 * 800 + 400].toInt() and 0xFF)
        assertEquals(0, hu.badFrames)
    }

    @Test fun touchFromTheCarReachesTheApp() {
        showScreen()
        await("touch") { screen.touches.size >= 2 }
        assertEquals(listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP), screen.touches.take(2))
    }

    @Test fun locationFromTheCarIsPublished() {
        await("location") { AaPostTls.carSensors.value.location != null }
        val loc = AaPostTls.carSensors.value.location!!
        assertEquals(51.5, loc.lat, 1e-6)
        assertEquals(-0.12, loc.lon, 1e-6)
        assertEquals(13.89f, loc.speedMps!!, 1e-3f)
        assertEquals(90f, loc.bearingDeg!!, 1e-3f)
    }

    @Test fun losingTheLinkEndsTheSession() {
        await("engine") { engine?.isRunning == true }
        hu.drop()
        await("session end") { !session!!.isAlive }
        assertFalse(engine!!.isRunning)
        assertTrue(result!!.discovery)
    }
}
