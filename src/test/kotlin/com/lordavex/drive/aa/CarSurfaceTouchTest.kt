package com.lordavex.drive.aa

import android.content.Intent
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.Surface
import androidx.car.app.SurfaceContainer
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestAppManager
import androidx.car.app.testing.TestCarContext
import androidx.car.app.testing.TestScreenManager
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.lordavex.drive.AmniDriveApp
import com.lordavex.drive.idleUntil
import com.lordavex.drive.composeNodes
import com.lordavex.drive.text
import com.lordavex.drive.display.RearPresentation
import com.lordavex.drive.map.TileStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.TileStub

/**
 * Taps and scrolls the car host hands the surface, through the app's SurfaceCallback only. A class of its own:
 * Compose keeps the first test's Choreographer, so a second surface dashboard in the same JVM would not run its effects.
 */
@RunWith(RobolectricTestRunner::class)
class CarSurfaceTouchTest {
    private val app = ApplicationProvider.getApplicationContext<AmniDriveApp>()
    private val car = TestCarContext.createCarContext(app)
    private val screens get() = car.getCarService(TestScreenManager::class.java)

    @Test fun `the host's scroll on HOME opens nothing, its taps open search and the NAV page, and its scroll pans the map there`() {
        val tiles = TileStub()
        TileStore.cartoUrl = tiles.url; TileStore.arcgisUrl = tiles.url
        app.tracker.injectCarLocation(44.0, 9.0)
        car.lifecycleOwner.registry.currentState = Lifecycle.State.RESUMED
        val session = Robolectric.buildService(AmniCarAppService::class.java).create().get().onCreateSession()
        SessionController(session, car, Intent()).moveToState(Lifecycle.State.RESUMED)
        val host = car.getCarService(TestAppManager::class.java).surfaceCallback!!
        host.onSurfaceAvailable(SurfaceContainer(Surface(SurfaceTexture(0)), 1024, 600, 160))
        idleUntil("the dashboard") { ShadowDialog.getLatestDialog() is RearPresentation }
        val view = (ShadowDialog.getLatestDialog() as RearPresentation).findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0)
        fun nodes() = composeNodes(view)
        fun tag(n: SemanticsNode) = n.config.getOrElseNullable(SemanticsProperties.TestTag) { null }
        fun tap(label: String) = nodes().first { it.text() == label }.boundsInWindow.center.let { host.onClick(it.x, it.y) }
        shadowOf(Looper.getMainLooper()).idle()

        // A scroll on HOME, where the middle of the surface lies on the media box, is no tap: no picker or
        // sheet opens, the page stays HOME.
        val home = nodes().map { it.text() }
        host.onScroll(40f, 0f)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(home, nodes().map { it.text() })
        tap("🔎 SEARCH")
        idleUntil("the search screen") { screens.top is AaSearchScreen }
        tap("NAV")
        // Only the NAV page's map closes back to HOME (✕).
        idleUntil("the NAV page") { nodes().any { it.text() == "✕" } }
        // Tile paths end .../{x}/{y}@2x.png; the map asks for the 5×5 tiles around its centre.
        fun xs() = tiles.paths.map { it.removeSuffix("@2x.png").split('/').let { p -> p[p.size - 2].toInt() } }
        idleUntil("the map's tiles") { xs().let { x -> x.count { it > (x.maxOrNull() ?: 0) - 5 } >= 25 } }
        val east = xs().max()
        // The host's distance is the previous position minus the new one: the finger moves 300 px west (over a
        // tile's 256 px and the touch slop), so the map shows what lies east.
        host.onScroll(300f, 0f)
        idleUntil("the tiles east of the map") { xs().any { it == east + 1 } }
        assertTrue(nodes().any { tag(it) == "map-card" && it.boundsInWindow.width > 600 })
        tiles.close()
    }
}
