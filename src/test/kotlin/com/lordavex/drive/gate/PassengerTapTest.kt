/*
 * Drives the gate end to end under Robolectric: simulated GPS fixes make the dashboard read
 * MOVING, and then one passenger tap must launch a gated video app. The test first picks free Link
 * ports, grants location, installs a video-category app and turns the driver and master gates on.
 * It then runs passengerTapsOnce on the LinkActivity host view, and again on the RearPresentation
 * dialog that AmniCarSession shows on a test car surface. The lon field and the main looper clock
 * carry over from the first run to the second, so the second series of fixes continues where the
 * first stopped.
 */
package com.lordavex.drive.gate

import android.Manifest
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.SurfaceTexture
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import androidx.car.app.SurfaceContainer
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestAppManager
import androidx.car.app.testing.TestCarContext
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lordavex.drive.AmniDriveApp
import com.lordavex.drive.LinkActivity
import com.lordavex.drive.aa.AmniCarSession
import com.lordavex.drive.display.RearPresentation
import com.lordavex.drive.idleUntil
import com.lordavex.drive.shows
import com.lordavex.drive.tap
import com.lordavex.drive.launcher.installLauncherApp
import com.lordavex.drive.link.LinkProto
import java.net.ServerSocket
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.NsdNetworkStub

/**
 * The gate sheet's I'M THE PASSENGER as on a device: no Compose test rule, so the app's own recomposer
 * updates the screens' copies of the passenger flag only after a tap has returned.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NsdNetworkStub::class], qualifiers = "w960dp-h480dp")
class PassengerTapTest {
    private val app = ApplicationProvider.getApplicationContext<AmniDriveApp>()
    /**
     * This is the Robolectric shadow of LocationManager, used to push fixes as if they came from
     * the GPS provider.
     */
    private val lm = shadowOf(app.getSystemService(LocationManager::class.java))
    /**
     * Shared by both runs of passengerTapsOnce, so longitude only ever increases across the test.
     */
    private var lon = 4.89

    // Three device fixes at 25 m/s one second apart; then a video app tapped on the APPS page opens the gate
    // sheet, and I'M THE PASSENGER is tapped once.
    private fun passengerTapsOnce(view: View) {
        repeat(3) {
            // Advancing the main looper by one second before each fix makes the fixes one second
            // apart.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            // At latitude 52.37 a degree of longitude spans about 68 km, so 25/68000 degrees is
            // roughly 25 m, which matches the stated 25 m/s speed.
            lon += 25 / 68_000.0
            lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 52.37; longitude = lon; accuracy = 5f; speed = 25f; speedAccuracyMetersPerSecond = 1f
                // Both timestamps are read after the idle, so each fix carries a later time than
                // the previous one.
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        }
        // Waiting for MOVING before tapping ensures the gate sees a moving state when the app is
        // chosen.
        idleUntil("moving") { shows(view, "MOVING") }
        tap(view, "APPS")
        idleUntil("the app") { shows(view, "Tube") }
        tap(view, "Tube")
        idleUntil("the gate sheet") { shows(view, "I'M THE PASSENGER") }
        tap(view, "I'M THE PASSENGER")
        idleUntil("the passenger") { shows(view, "PASSENGER") }
    }

    @Test fun `the first tap on I'M THE PASSENGER launches the gated app on the Link host and on the car surface`() {
        // Binding port 0 and closing the socket at once yields a currently free port for each Link
        // channel.
        LinkProto.PORT = ServerSocket(0).use { it.localPort }
        LinkProto.VIDEO_PORT = ServerSocket(0).use { it.localPort }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The permission and the enabled provider let the app receive the simulated fixes.
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // CATEGORY_VIDEO makes Tube distracting; the gate test shows VIDEO being refused while
        // moving.
        installLauncherApp(app, "com.example.tube", "Tube", ApplicationInfo.CATEGORY_VIDEO)
        // The one-time gate-off default is applied first, and then the driver and master settings
        // are switched on, so the gate is active for this run.
        runBlocking { app.configStore.run { applyGateOffDefaultOnce(); setDriver(true); setMaster(true) } }
        ActivityScenario.launch<LinkActivity>(Intent(app, LinkActivity::class.java).putExtra(LinkActivity.EXTRA_ROLE, LinkActivity.ROLE_HOST)).use { sc ->
            var view: View? = null
            // The first child of the content frame is the app's root view, which the helpers
            // search and tap.
            sc.onActivity { view = it.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) }
            passengerTapsOnce(view!!)
            // The next started activity belongs to Tube, so the single tap was enough to launch
            // it.
            assertEquals("com.example.tube", shadowOf(app).nextStartedActivity?.component?.packageName)
            assertFalse(shows(view!!, "I'M THE PASSENGER"))
        }
        // The car surface: the tap closes the sheet only when the gate let the app into the surface.
        val car = TestCarContext.createCarContext(app)
        SessionController(AmniCarSession(), car, Intent()).moveToState(Lifecycle.State.CREATED)
        // Making an 800x480 surface at 160 dpi available is what brings up the surface dashboard.
        car.getCarService(TestAppManager::class.java).surfaceCallback!!.onSurfaceAvailable(SurfaceContainer(Surface(SurfaceTexture(0)), 800, 480, 160))
        idleUntil("the surface dashboard") { ShadowDialog.getLatestDialog() is RearPresentation }
        val view = (ShadowDialog.getLatestDialog() as RearPresentation).findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        // This run reuses lon and the looper clock, so its fixes keep moving east.
        passengerTapsOnce(view)
        assertFalse(shows(view, "I'M THE PASSENGER"))
    }
}
