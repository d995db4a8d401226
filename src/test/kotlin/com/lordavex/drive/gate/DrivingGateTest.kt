/*
 * Runs LinkActivity as the Link host on a wide screen, with NSD shadowed, a rear display added,
 * and a game and a maps app installed. It then moves the device with simulated GPS readings. While
 * moving, the game launches at once with the gate off. Once the gate is on, the game is marked
 * gated and its launch asks for a choice: cancel, the rear screen, or a passenger's confirmation.
 * The maps app launches while gated, and standing still does not lift the gate.
 */
package com.lordavex.drive.gate

import android.Manifest
import android.app.ActivityOptions
import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lordavex.drive.AmniDriveApp
import com.lordavex.drive.LinkActivity
import com.lordavex.drive.launcher.installLauncherApp
import com.lordavex.drive.link.LinkProto
import com.lordavex.drive.mainThreadEmptyComposeRule
import java.net.ServerSocket
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDisplayManager
import stubs.NsdNetworkStub

/** The driver gate on the Amni Link host's dashboard, its drive state moved by the device's location fixes. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NsdNetworkStub::class], qualifiers = "w960dp-h480dp")
class DrivingGateTest {
    @get:Rule val compose = mainThreadEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Location readings go in through this shadow.
     */
    private val lm = shadowOf(app.getSystemService(LocationManager::class.java))
    /**
     * Kept across drive calls, so each reading lies further east than the last.
     */
    private var lon = 4.89

    // Three device fixes one second apart at the given speed, each that far further east.
    private fun drive(speed: Float, state: String) = repeat(3) {
        // Advancing the looper clock by a second spaces the readings, and SystemClock moves with
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // At speed 0 the position stays put.
        lon += speed / 68_000.0
        lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 52.37; longitude = lon; accuracy = 5f; this.speed = speed; speedAccuracyMetersPerSecond = 1f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        compose.waitForIdle()
    }.also { compose.waitUntil(15_000) { compose.onAllNodesWithText(state).fetchSemanticsNodes().isNotEmpty() } }

    /**
     * Takes the next activity started for result, or null when none was.
     */
    private fun started() = shadowOf(app).nextStartedActivityForResult

    @Test fun movingGatesAGameUntilAPassengerConfirms() {
        // A free port is found and released, so the link server binds no fixed port.
        LinkProto.PORT = ServerSocket(0).use { it.localPort }
        LinkProto.VIDEO_PORT = ServerSocket(0).use { it.localPort }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Racer is in the game category and Atlas in maps; only the game is gated below.
        installLauncherApp(app, "com.example.racer", "Racer", ApplicationInfo.CATEGORY_GAME)
        installLauncherApp(app, "com.example.atlas", "Atlas", ApplicationInfo.CATEGORY_MAPS)
        val rear = ShadowDisplayManager.addDisplay("w800dp-h480dp")
        // Not routed to the rear on its own, so the gate sheet offers the rear screen.
        runBlocking { (app as AmniDriveApp).configStore.setAutoRoute(false) }
        ActivityScenario.launch<LinkActivity>(Intent(app, LinkActivity::class.java).putExtra(LinkActivity.EXTRA_ROLE, LinkActivity.ROLE_HOST)).use {
            // 15 m/s is about 33.6 mph, shown as 34.
            drive(15f, "MOVING")
            compose.onAllNodesWithText("34 MPH").onFirst().assertExists()
            compose.onNodeWithText("APPS").performClick()
            val racer = { compose.onAllNodesWithText("Racer").onFirst().performClick() }
            // Gate off: launched at once while moving.
            racer()
            assertEquals("com.example.racer", started().intent.component?.packageName)
            compose.onNodeWithText("☰").performClick()
            compose.onNodeWithText("🔓 GATE OFF").performClick()
            // Waits for the label to flip before closing the menu.
            compose.waitUntil(15_000) { compose.onAllNodesWithText("🔒 GATE ON").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("CLOSE ✕").performClick()
            compose.onNodeWithContentDescription("gated").assertExists()
            // Cancelling the gate sheet starts nothing.
            racer(); compose.onNodeWithText("CANCEL").performClick()
            assertNull(started())
            racer(); compose.onNodeWithText("REAR SCREEN").performClick()
            // The game goes to the rear display through the launch options.
            assertEquals(rear, ActivityOptions.fromBundle(started().options).launchDisplayId)
            // Atlas launches straight away while the gate is on.
            compose.onAllNodesWithText("Atlas").onFirst().performClick()
            assertEquals("com.example.atlas", started().intent.component?.packageName)
            // Standing still is idling, not parked: the game stays gated until a passenger confirms.
            drive(0f, "IDLING")
            // Confirming as the passenger launches the game and leaves no block message.
            racer(); compose.onNodeWithText("I'M THE PASSENGER").performClick()
            assertEquals("com.example.racer", started().intent.component?.packageName)
            compose.onNodeWithText("Racer is blocked while driving").assertDoesNotExist()
        }
    }
}
