package com.lordavex.drive.wire

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import androidx.test.core.app.ApplicationProvider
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
import stubs.PlaybackCaptureStub

/** The phone's side of the link against the stand-in head unit, over loopback TCP. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, shadows = [PlaybackCaptureStub::class])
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
    private var engine: AmniProjectionEngine? = null
    private var service: WirelessAaService? = null
    private lateinit var screen: Screen

    @Before fun setUp() {
        // The shadow codec passes frames through; give it room for an 800x480 NV12 frame.
        val size = 800 * 480 * 3 / 2
        ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(size, size) { i, o -> o.put(i) })
        // The app dials the head unit: version exchange, TLS inside the framed link, live session.
        WirelessAaService.connectTcp(ctx, "127.0.0.1", hu.listen())
        val started = shadowOf(ctx as android.app.Application).nextStartedService
        service = Robolectric.buildService(WirelessAaService::class.java, started).create().startCommand(0, 1).get()
    }

    @After fun tearDown() {
        AaAudioStreamer.stopAll()
        // Drop the link only once this test's session is up, else it comes up after the test and outlives it.
        await("session up") { hu.tlsUp }
        hu.drop()
        await("session end") { CarLink.type.value == 0 }
        service?.onDestroy()
    }

    /** The app's screen comes to the front once projection starts, as its launch intent asks. */
    private fun showScreen() {
        await("engine") { ProjectionHostService.active?.isRunning == true }
        engine = ProjectionHostService.active
        screen = Robolectric.buildActivity(Screen::class.java).setup().get()
    }

    private fun await(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue("$what: ${hu.log} ${WirelessAaService.state.value}", System.currentTimeMillis() < end)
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
        // The last car's fix stays published after its session ends: wait for this session's.
        val before = AaPostTls.carSensors.value.location
        await("location") { AaPostTls.carSensors.value.location.let { it != null && it !== before } }
        val loc = AaPostTls.carSensors.value.location!!
        assertEquals(51.5, loc.lat, 1e-6)
        assertEquals(-0.12, loc.lon, 1e-6)
        assertEquals(13.89f, loc.speedMps!!, 1e-3f)
        assertEquals(90f, loc.bearingDeg!!, 1e-3f)
    }

    @Test fun audioReachesTheCarWhenArmed() {
        // What AudioCaptureService does once the user consents: hand over the projection token.
        PlaybackCaptureStub.tone()
        AaAudioStreamer.setProjection(PlaybackCaptureStub.consentToken(ctx))
        await("audio") { hu.audioFrames >= 5 }
        assertTrue(AaAudioStreamer.streaming.value)
    }

    @Test fun losingTheLinkEndsTheSession() {
        showScreen()
        assertEquals(2, CarLink.type.value)
        hu.drop()
        await("session end") { CarLink.type.value == 0 }
        assertFalse(engine!!.isRunning)
        assertEquals(null, ProjectionHostService.active)
    }
}
