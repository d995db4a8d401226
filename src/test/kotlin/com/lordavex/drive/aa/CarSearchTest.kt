/*
 * Runs the car app's search end to end under Robolectric. Map tiles, routing and every geocoder
 * point at local stub servers, and the car context and session are resumed. A surface handed to
 * the app's SurfaceCallback brings up the dashboard as a RearPresentation dialog, whose Compose
 * semantics the test reads and clicks. The dashboard's search button pushes AaSearchScreen, a
 * query sent through its SearchTemplate callback fills the list with the stub's places, and a
 * picked row leads to a route preview PaneTemplate. Its Start action must return to AaHomeScreen
 * and put the stubbed route's turn on the dashboard.
 */
package com.lordavex.drive.aa

import android.content.Intent
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.Surface
import androidx.car.app.OnDoneCallback
import androidx.car.app.SurfaceContainer
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.SearchTemplate
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestAppManager
import androidx.car.app.testing.TestCarContext
import androidx.car.app.testing.TestScreenManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.lordavex.drive.AmniDriveApp
import com.lordavex.drive.idleUntil
import com.lordavex.drive.composeNodes
import com.lordavex.drive.text
import com.lordavex.drive.display.RearPresentation
import com.lordavex.drive.map.Geocoder
import com.lordavex.drive.map.OsrmRouting
import com.lordavex.drive.map.TileStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.OsrmStub
import stubs.PlaceSearchStub
import stubs.StubPlace
import stubs.TileStub

/**
 * The car's search opened from the dashboard on the car's surface. A class of its own: Compose keeps the first
 * test's Choreographer, so a second surface dashboard in the same JVM would not run its effects.
 */
@RunWith(RobolectricTestRunner::class)
class CarSearchTest {
    private val app = ApplicationProvider.getApplicationContext<AmniDriveApp>()
    private val car = TestCarContext.createCarContext(app)
    /**
     * A getter, so each read asks the car context for the screen manager whose top is checked
     * after every step.
     */
    private val screens get() = car.getCarService(TestScreenManager::class.java)
    /**
     * OnDoneCallback's methods have default bodies, so an empty object is enough for the host
     * calls that want one.
     */
    private val done = object : OnDoneCallback {}

    private fun idleUntil(what: String, ok: () -> Boolean) = idleUntil(what, 10_000, ok)

    @Test fun `the surface dashboard's search opens the car's search, whose pick routes the dashboard`() {
        val tiles = TileStub(); val osrm = OsrmStub()
        val places = PlaceSearchStub(photon = listOf(StubPlace("Harbor Market", 44.1, 9.0), StubPlace("Harbor Gate", 44.2, 9.0)))
        // Both tile sources, routing and all three geocoder services go to the stubs, so no
        // request leaves the JVM.
        TileStore.cartoUrl = tiles.url; TileStore.arcgisUrl = tiles.url; OsrmRouting.baseUrl = osrm.url
        Geocoder.photonUrl = places.url; Geocoder.nominatimUrl = places.url; Geocoder.wikipediaUrl = places.url
        // The car sits just south of both stub places, which lie 0.1° and 0.2° further north.
        app.tracker.injectCarLocation(44.0, 9.0)
        // The host runs the car context's lifecycle, which the screens pushed onto its screen manager follow.
        car.lifecycleOwner.registry.currentState = Lifecycle.State.RESUMED
        val session = Robolectric.buildService(AmniCarAppService::class.java).create().get().onCreateSession()
        SessionController(session, car, Intent()).moveToState(Lifecycle.State.RESUMED)
        // An 800×480 surface at 160 dpi; the !! fails the test if the session set no
        // SurfaceCallback.
        car.getCarService(TestAppManager::class.java).surfaceCallback!!.onSurfaceAvailable(SurfaceContainer(Surface(SurfaceTexture(0)), 800, 480, 160))
        idleUntil("the dashboard") { ShadowDialog.getLatestDialog() is RearPresentation }
        val view = (ShadowDialog.getLatestDialog() as RearPresentation).findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0)
        fun nodes() = composeNodes(view)
        shadowOf(Looper.getMainLooper()).idle()

        // The OnClick semantics action is invoked directly, with no touch event.
        nodes().first { it.text() == "🔎 SEARCH" }.config[SemanticsActions.OnClick].action!!.invoke()
        idleUntil("the search screen") { screens.top is AaSearchScreen }
        // Called afresh each time, so every check sees the template the screen returns now.
        fun search() = screens.top.onGetTemplate() as SearchTemplate
        search().searchCallbackDelegate.sendSearchSubmitted("harbor", done)
        fun rows() = search().itemList?.items.orEmpty().map { it as Row }
        idleUntil("the places") { rows().isNotEmpty() }
        // The titles are compared exactly, leading space included.
        assertEquals(listOf(" Harbor Market", " Harbor Gate"), rows().map { it.title.toString() })
        rows().first().onClickDelegate!!.sendClick(done)
        idleUntil("the route preview") { screens.top.onGetTemplate() is PaneTemplate }
        val pane = (screens.top.onGetTemplate() as PaneTemplate).pane
        assertEquals("6.9 mi · 15 min", (pane.rows[1] as Row).title.toString())
        pane.actions.first { it.title.toString() == "Start" }.onClickDelegate!!.sendClick(done)
        // Checked without idling: Start has already left AaHomeScreen on top.
        assertEquals(AaHomeScreen::class, screens.top::class)
        idleUntil("the route on the surface") { nodes().any { "Turn right onto East Street" in it.text() } }
        tiles.close(); osrm.close(); places.close()
    }
}
