/*
 * Feeds LocationTracker phone fixes through a shadowed LocationManager and car fixes through
 * injectCarLocation, then reads its published location. Phone fixes count only between start and
 * stop. Car fixes pass a filter that drops bad readings, holds a near-still position and derives a
 * bearing from movement.
 */
package com.lordavex.drive.map

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocationTrackerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * A GPS fix with 5 m accuracy, stamped with the current time.
     */
    private fun gps(lat: Double, lon: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lon; accuracy = 5f; time = System.currentTimeMillis()
    }

    @Test fun trackerPublishesPhoneFixesWhileStartedAndTakesCarLocations() {
        // The fine-location grant and the enabled GPS provider must be in place before start() so
        // the tracker can register for updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val tracker = LocationTracker(app)
        tracker.start()
        lm.simulateLocation(gps(52.37, 4.89))
        // The simulated fix is delivered by the main looper, so it is idled before the value is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(52.37, tracker.location.value!!.latitude, 1e-9)
        tracker.stop()
        // stop() unregisters every listener, so the later 52.40 fix leaves the value at 52.37.
        assertTrue(lm.requestLocationUpdateListeners.isEmpty())
        lm.simulateLocation(gps(52.40, 4.89))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(52.37, tracker.location.value!!.latitude, 1e-9)
        // AmniDriveApp's call: lat, lon, accuracyM, speedMps, bearingDeg, altitudeM.
        tracker.injectCarLocation(52.38, 4.89, 4f, 13.9f, 180f, 12.0)
        val car = tracker.location.value!!
        assertEquals(listOf("car-aap", 52.38, 13.9f, 180f, 12.0), listOf(car.provider, car.latitude, car.speed, car.bearing, car.altitude))
    }

    @Test fun carLocationsPassTheJitterFilter() {
        val tracker = LocationTracker(app)
        tracker.injectCarLocation(40.0, -3.0)
        // A car fix injected without an accuracy is published with 6 m.
        assertEquals(6f, tracker.location.value!!.accuracy)
        // 20 cm and slow: idle, the position holds and speed reads 0.
        tracker.injectCarLocation(40.0 + 0.2 / 111_195.0, -3.0, speedMps = 0.2f)
        // 0.2 m of movement at 0.2 m/s counts as standing still: the latitude stays 40.0 and the
        // speed is set to 0.
        assertEquals(listOf(40.0, 0f), tracker.location.value!!.let { listOf(it.latitude, it.speed) })
        // Empty (0, 0) and out-of-range readings are dropped.
        tracker.injectCarLocation(0.0, 0.0); tracker.injectCarLocation(91.0, -3.0)
        assertEquals(40.0, tracker.location.value!!.latitude, 0.0)
        // 100 m east without a bearing: the bearing comes from the movement.
        tracker.injectCarLocation(40.0, -3.0 + 100 / (111_195.0 * Math.cos(Math.toRadians(40.0))), speedMps = 10f)
        // Due east gives a bearing of 90°.
        assertEquals(90f, tracker.location.value!!.bearing, 0.5f)
    }
}
