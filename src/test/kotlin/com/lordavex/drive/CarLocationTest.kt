/*
 * Connects WirelessAaService over local TCP to AaHeadUnitStub and checks two things. The location
 * fix the stub sends must reach app.tracker with the "car-aap" provider, and dropping the stub's
 * connection must set CarLink back to not connected.
 */
package com.lordavex.drive

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.lordavex.drive.wire.CarLink
import com.lordavex.drive.wire.WirelessAaService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AaHeadUnitStub

/** The car's location fix, sent by the stand-in head unit, reaches the app's tracker through AmniDriveApp. */
@RunWith(RobolectricTestRunner::class)
class CarLocationTest {
    private val app: AmniDriveApp = ApplicationProvider.getApplicationContext()
    private val hu = AaHeadUnitStub()

    /**
     * Polls every 20 ms for up to 20 s and idles the main looper each round so posted work can
     * run. A failure message carries the stub's log.
     */
    private fun await(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue("$what: ${hu.log}", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    @Test fun locationFromTheCarReachesTheTracker() {
        WirelessAaService.connectTcp(app, "127.0.0.1", hu.listen())
        // connectTcp only queues a start of the service, which Robolectric does not create, so the
        // test takes the intent from the queue and builds the service from it.
        val started = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == WirelessAaService::class.java.name }
        val service = Robolectric.buildService(WirelessAaService::class.java, started).create().startCommand(0, 1).get()
        await("car fix") { app.tracker.location.value?.provider == "car-aap" }
        val loc = app.tracker.location.value!!
        assertEquals(listOf(51.5, -0.12), listOf(loc.latitude, loc.longitude))
        assertEquals(13.89f, loc.speed, 1e-3f)
        hu.drop()
        // 0 is CarConnection's not-connected value, which publish only sets once no session is
        // counted live and the host type is 0.
        await("session end") { CarLink.type.value == 0 }
        service.onDestroy()
    }
}
