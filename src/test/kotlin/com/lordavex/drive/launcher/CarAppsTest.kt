/*
 * Exercises CarApps against ShellHelperStub, which listens on a socket and records each text
 * command it receives in seen. The test waits for probe() to report ready, then calls surface() to
 * create a named virtual panel. It launches an app through DriveController into the media slot,
 * and then sends a touch and a key. The helper field points CarApps.shellPort at the stub after
 * resetting the link, and tearDown resets the link again before closing the stub.
 */
package com.lordavex.drive.launcher

import android.app.Application
import android.graphics.SurfaceTexture
import android.hardware.display.DisplayManager
import android.view.MotionEvent
import android.view.Surface
import androidx.test.core.app.ApplicationProvider
import com.lordavex.drive.DriveController
import com.lordavex.drive.config.ConfigStore
import com.lordavex.drive.config.DriveConfig
import com.lordavex.drive.gate.AppCategory
import com.lordavex.drive.gate.DriveState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.ShellHelperStub

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CarAppsTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    /**
     * The link is reset before the port is set, so no earlier connection is reused.
     */
    private val helper = ShellHelperStub(ctx).also { resetShellLink(); CarApps.shellPort = it.port }

    @After fun tearDown() { resetShellLink(); helper.close() }

    private fun waitFor(what: () -> Boolean) {
        // Polls every 20 ms for up to 15 s. On timeout it returns quietly, leaving the following
        // assertion to report the failure.
        val end = System.currentTimeMillis() + 15_000
        while (!what() && System.currentTimeMillis() < end) Thread.sleep(20)
    }

    private fun ev(action: Int, x: Float, y: Float) = MotionEvent.obtain(0, 0, action, x, y, 0)

    @Test fun panelAppLaunchesThroughTheHelperAndGetsTouchesAndKeys() {
        installLauncherApp(ctx, "com.example.player")
        CarApps.probe()
        waitFor { CarApps.ready.value }
        assertTrue(CarApps.ready.value)

        // A 480-dpi host gives 374, clamped to 320.
        CarApps.surface(ctx, "media", Surface(SurfaceTexture(0)), 800, 480, 480)
        val dm = ctx.getSystemService(DisplayManager::class.java)!!
        // The panel display is found by its name, which ends with the slot name.
        val panel = dm.displays.first { it.name == "AmniDrivePanel-media" }
        assertEquals(320, ctx.createDisplayContext(panel).resources.displayMetrics.densityDpi)
        val d = panel.displayId

        // Opened from the dashboard into the car surface while the helper is up: the media slot.
        val entry = AppEntry("com.example.player", "com.example.player.Main", "Player", AppCategory.MEDIA)
        DriveController(ctx, ConfigStore(ctx)).onLaunch(entry, DriveConfig(), DriveState.PARKED, false, surfaceDisplayId = 0)
        waitFor { helper.seen.isNotEmpty() }
        // The command format is launch, then the panel display id, then the component, then
        // reset=true.
        assertEquals("launch $d com.example.player/.Main reset=true", helper.seen[0])
        assertEquals(mapOf("media" to "com.example.player"), CarApps.shown.value)
        assertEquals("media", CarEmbed.shown.value?.slot)

        // Touches are picked by area (right and bottom edges outside) and sent relative to it.
        CarApps.area("media", intArrayOf(100, 50, 900, 530))
        // x=900 equals the area's right edge, and edges count as outside, so pick refuses the
        // event.
        assertFalse(CarApps.pick(ev(MotionEvent.ACTION_DOWN, 900f, 100f)))
        val down = ev(MotionEvent.ACTION_DOWN, 340f, 210f)
        assertTrue(CarApps.pick(down)); CarApps.touch(down)
        CarApps.sendKeyCode("media", 4)
        waitFor { helper.seen.size >= 4 }
        // drop(1) skips the launch line. The touch is sent relative to the area: 340-100=240 and
        // 210-50=160. Keycode 4 goes out as a pair, with 0 and then 1.
        assertEquals(listOf("touch $d 0 240.0 160.0", "key $d 4 0", "key $d 4 1"), helper.seen.drop(1))
    }
}
