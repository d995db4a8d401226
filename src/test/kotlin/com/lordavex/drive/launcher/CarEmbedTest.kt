/*
 * Tests CarEmbed with MapAppStub, an installed stub app that records every message it receives in
 * seen. When no shell helper is listening, a NAV launch into surface display 0 binds the stub. The
 * test then hands it a surface, a search and a touch offset by the app's area, and checks that the
 * stub's keyboard request raises kbPulse. It also checks that a touch is withheld while the tile
 * keyboard is open and that detach() clears that flag. A second test checks that supports()
 * accepts only a package that carries the dash service.
 */
package com.lordavex.drive.launcher

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.MotionEvent
import android.view.Surface
import android.widget.FrameLayout
import androidx.test.core.app.ApplicationProvider
import com.lordavex.drive.DriveController
import com.lordavex.drive.config.ConfigStore
import com.lordavex.drive.config.DriveConfig
import com.lordavex.drive.gate.AppCategory
import com.lordavex.drive.gate.DriveState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.MapAppStub

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CarEmbedTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()

    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        // The main looper is idled on each pass, so posted main-thread work runs between checks;
        // after 15 s the loop gives up silently.
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); if (what()) return; Thread.sleep(20) }
    }

    @Test fun mapAppGetsSurfaceSearchAndTouchesAndAsksBack() {
        val map = MapAppStub().apply { install(ctx) }
        // Opened from the dashboard into the car surface with no shell helper: the map app is bound and shown.
        java.net.ServerSocket(0).use { CarApps.shellPort = it.localPort }
        resetShellLink()
        val entry = AppEntry(MapAppStub.PKG, "", "Amni-Map", AppCategory.NAV)
        DriveController(ctx, ConfigStore(ctx)).onLaunch(entry, DriveConfig(), DriveState.PARKED, false, surfaceDisplayId = 0)
        assertEquals(MapAppStub.PKG, CarEmbed.on(0)?.pkg)
        val surface = Surface(SurfaceTexture(0))
        // The width, height and density come back from the stub as SURFACE 800x480@240.
        CarEmbed.surface(surface, 800, 480, 240)
        waitFor { "SURFACE 800x480@240" in map.seen }
        // HELLO is the stub's first message and arrives before the surface.
        assertEquals("HELLO", map.seen.first())

        CarEmbed.submitSearch("cafe")
        waitFor { map.seen.any { it.startsWith("TEXT") } }
        assertTrue("TEXT q=cafe go=true autoGo=true" in map.seen)

        // The app asks for the keyboard.
        map.ask(9)
        waitFor { CarEmbed.kbPulse.value > 0L }
        assertTrue(CarEmbed.kbPulse.value > 0L)

        // A car touch inside the app's area reaches it shifted to app-local pixels.
        CarEmbed.area(intArrayOf(200, 40, 1000, 520))
        val root = FrameLayout(ctx)
        assertTrue(CarEmbed.route(root, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 260f, 100f, 0), 0))
        waitFor { map.seen.any { it.startsWith("TOUCH") } }
        // Offset by the area's left and top edges, (260, 100) becomes (260-200, 100-40) = (60,
        // 60).
        assertTrue("TOUCH 0 60.0 60.0" in map.seen)

        // While the tile keyboard is open the touch stays with our own UI.
        CarEmbed.tileKeyboardBlocking = true
        // This touch is withheld, which is why exactly one TOUCH is counted below.
        CarEmbed.route(root, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300f, 100f, 0), 0)
        CarEmbed.detach()
        assertFalse(CarEmbed.tileKeyboardBlocking)

        assertEquals(1, map.seen.count { it.startsWith("TOUCH") })
        // Passes the same Surface that was handed over earlier.
        CarEmbed.release(surface)
    }

    @Test fun onlyAppsWithTheDashServiceAreEmbeddable() {
        MapAppStub().install(ctx)
        // This package is installed without the dash service, so supports() must refuse it.
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.player"; applicationInfo = ApplicationInfo().apply { packageName = "com.example.player" }
        })
        assertTrue(CarEmbed.supports(ctx, MapAppStub.PKG))
        assertFalse(CarEmbed.supports(ctx, "com.example.player"))
    }
}
