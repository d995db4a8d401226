/*
 * Exercises the Android Auto car app through androidx.car.app's testing library. TestCarContext
 * supplies the car context, SessionController and ScreenController drive lifecycles, and
 * TestScreenManager records which screens were pushed and removed. Geocoding, routing and tiles
 * point at local stubs through their URL fields, and car location is injected into the tracker.
 * AaNavState is shared state that outlives each test instance, so it is reset after every test,
 * and background work is awaited with idleUntil, which keeps running the main looper.
 */
package com.lordavex.drive.aa

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.Surface
import androidx.car.app.CarAppService
import androidx.car.app.HostInfo
import androidx.car.app.OnDoneCallback
import androidx.car.app.SessionInfo
import androidx.car.app.SurfaceContainer
import androidx.car.app.model.DistanceSpan
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.SearchTemplate
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.testing.ScreenController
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
import com.lordavex.drive.map.Place
import com.lordavex.drive.map.TileStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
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

/** The Android Auto car app through the car host's stand-in (androidx.car.app:app-testing). */
@RunWith(RobolectricTestRunner::class)
class CarAppTest {
    private val app = ApplicationProvider.getApplicationContext<AmniDriveApp>()
    private val car = TestCarContext.createCarContext(app)
    /**
     * A getter, so each read fetches the screen manager from the car context at that moment.
     */
    private val screens get() = car.getCarService(TestScreenManager::class.java)
    /**
     * Passed wherever the host's callbacks need one; every OnDoneCallback method has a default, so
     * nothing is overridden.
     */
    private val done = object : OnDoneCallback {}

    /**
     * Waits 10 s instead of the shared helper's 20 s default.
     */
    private fun idleUntil(what: String, ok: () -> Boolean) = idleUntil(what, 10_000, ok)

    /**
     * Clears the destination and route and consumes any pending go request so that none of them
     * reaches the next test.
     */
    @After fun reset() { AaNavState.clear(); AaNavState.consumeGo() }

    @Test fun `the manifest's car-app service checks the host and opens a session`() {
        // Exactly one service must answer the car-app interface; single() fails on none or
        // several.
        val found = app.packageManager.queryIntentServices(Intent(CarAppService.SERVICE_INTERFACE), 0)
        assertEquals(AmniCarAppService::class.java.name, found.single().serviceInfo.name)
        val svc = Robolectric.buildService(AmniCarAppService::class.java).create().get()
        val stranger = HostInfo("com.example.stranger", 4321)
        // An unknown host is rejected until the app is marked debuggable, after which the same
        // host is accepted.
        assertFalse(svc.createHostValidator().isValidHost(stranger))
        svc.applicationInfo.flags = svc.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        assertTrue(svc.createHostValidator().isValidHost(stranger))
        assertTrue(svc.onCreateSession(SessionInfo.DEFAULT_SESSION_INFO) is AmniCarSession)
    }

    @Test fun `the session opens on the home map, which pushes search on the host's pulse`() {
        // A pulse left from before: the home screen sees it while the stack is still empty.
        AaNavState.openHostSearch()
        // Resuming the session creates its first screen and pushes it onto the host's stack.
        SessionController(AmniCarSession(), car, Intent()).moveToState(Lifecycle.State.RESUMED)
        val home = screens.top
        assertTrue(home is AaHomeScreen)
        // Right after resume the top is still the home screen, so the pulse sent before the
        // session existed did not push search by itself.
        assertTrue(home.onGetTemplate() is NavigationTemplate)
        Thread.sleep(2)
        AaNavState.openHostSearch()
        idleUntil("the search screen") { screens.top is AaSearchScreen }
    }

    @Test fun `a query lists up to six places with distances and a tap asks to go there`() {
        // Two photon and five nominatim results give seven candidates, while the list shows only
        // six.
        PlaceSearchStub(
            photon = listOf(StubPlace("Harbor Market", 44.1, 9.0), StubPlace("Harbor Gate", 44.2, 9.0)),
            nominatim = (1..5).map { StubPlace("Harbor Pier $it", 44.0 + it / 100.0, 9.1) },
        ).use { stub ->
            Geocoder.photonUrl = stub.url; Geocoder.nominatimUrl = stub.url; Geocoder.wikipediaUrl = stub.url
            // The injected car location is the origin that distances are measured from.
            app.tracker.injectCarLocation(44.0, 9.0)
            ScreenController(AaHomeScreen(car)).moveToState(Lifecycle.State.RESUMED)
            val search = AaSearchScreen(car)
            ScreenController(search).moveToState(Lifecycle.State.RESUMED)
            (search.onGetTemplate() as SearchTemplate).searchCallbackDelegate.sendSearchSubmitted("harbor", done)
            fun rows() = (search.onGetTemplate() as SearchTemplate).itemList?.items.orEmpty().map { it as Row }
            idleUntil("search results") { rows().isNotEmpty() }
            assertEquals(6, rows().size)
            val first = rows().first()
            assertTrue(first.title.toString().contains("Harbor Market"))
            // 0.1 degree of latitude north of 44.0 is about 11.1 km, so the displayed distance is
            // in kilometres, checked to within 0.05.
            val km = (first.title!!.spans.single().carSpan as DistanceSpan).distance.displayDistance
            assertEquals(11.1, km, 0.05)
            // The tap must push the route screen, record the place as the pending go request and
            // remove the search screen.
            first.onClickDelegate!!.sendClick(done)
            idleUntil("the route screen") { screens.top is AaRouteScreen }
            assertEquals("Harbor Market", AaNavState.pendingGo.value?.name)
            assertTrue(search in screens.screensRemoved)
        }
    }

    @Test fun `the route screen shows distance and duration from the router and keeps the route`() {
        OsrmStub().use { osrm ->
            OsrmRouting.baseUrl = osrm.url
            app.tracker.injectCarLocation(44.0, 9.0)
            val place = Place("Harbor Market", "Quay Road", 44.1, 9.0)
            val route = AaRouteScreen(car, place)
            ScreenController(route).moveToState(Lifecycle.State.RESUMED)
            // The template stays something other than a pane until the route has arrived.
            idleUntil("the route") { route.onGetTemplate() is PaneTemplate }
            val rows = (route.onGetTemplate() as PaneTemplate).pane.rows.map { (it as Row).title.toString() }
            // The route's 11,119.5 m is about 6.91 mi, which is under ten miles, so the summary
            // keeps one decimal.
            assertEquals(listOf("Harbor Market", "6.9 mi · 15 min"), rows)
            assertEquals(place, AaNavState.destination)
            // The screen keeps both the destination and the route in AaNavState.
            assertEquals(11_119.5, AaNavState.route!!.distanceM, 1.0)
        }
    }

    @Test fun `without a fix the route screen says so and keeps the earlier route`() {
        // This earlier destination is set first; the failed route must leave it in place.
        AaNavState.destination = Place("Earlier", "", 1.0, 1.0)
        val route = AaRouteScreen(car, Place("Harbor Market", "", 44.1, 9.0))
        ScreenController(route).moveToState(Lifecycle.State.RESUMED)
        // Waits until the template is no longer a loading message, meaning either another template
        // or a message that has stopped loading.
        idleUntil("the error") { route.onGetTemplate() !is MessageTemplate || !(route.onGetTemplate() as MessageTemplate).isLoading }
        assertTrue((route.onGetTemplate() as MessageTemplate).message.toString().startsWith("No GPS yet"))
        assertEquals("Earlier", AaNavState.destination?.name)
    }

    @Test fun `route summaries give whole miles from ten miles up`() {
        // 30,257 m is about 18.8 mi, which rounds to a whole 19 at ten miles or more, and 1,140 s
        // is 19 minutes.
        assertEquals("19 mi · 19 min", AaHomeScreen.formatRoute(30257.0, 1140.0))
    }

    @Test fun `the renderer draws the dashboard on the car's surface until the surface goes`() = TileStub().use { tiles ->
        TileStore.cartoUrl = tiles.url; TileStore.arcgisUrl = tiles.url
        // The stored config outlives a test: start with the gate off, after the app's own gate-off default.
        runBlocking { app.configStore.run { applyGateOffDefaultOnce(); setDriver(false); setMaster(false) } }
        // CREATED is enough for the session to register its surface callback with the app manager,
        // which the next line reads.
        SessionController(AmniCarSession(), car, Intent()).moveToState(Lifecycle.State.CREATED)
        val callback = car.getCarService(TestAppManager::class.java).surfaceCallback!!
        val surface = Surface(SurfaceTexture(0))
        // The container reports an 800 by 480 surface at 160 dpi.
        val container = SurfaceContainer(surface, 800, 480, 160)
        callback.onSurfaceAvailable(container)
        idleUntil("the dashboard") { ShadowDialog.getLatestDialog() is RearPresentation }
        val shown = ShadowDialog.getLatestDialog() as RearPresentation
        assertTrue(shown.isShowing)
        // The presentation's display takes its size from the surface, so its width is 800.
        assertEquals(800, android.graphics.Point().also { shown.display.getRealSize(it) }.x)
        // The content view's first child is the ComposeView that composeNodes expects.
        val view = shown.window!!.decorView.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0)
        // Idling first lets pending composition finish before the nodes are read.
        shadowOf(Looper.getMainLooper()).idle()
        fun nodes() = composeNodes(view)
        assertTrue(nodes().map { it.text() }.containsAll(listOf("HOME", "NAV", "🔎 SEARCH")))
        // The gate chip reaches the controller through GateToggle: the stored gate turns on.
        nodes().first { it.text() == "🔓" }.config[SemanticsActions.OnClick].action!!.invoke()
        idleUntil("the gate on") { nodes().any { it.text() == "🔒" } }
        callback.onSurfaceDestroyed(container)
        // Destroying the surface takes the dashboard off the screen.
        assertFalse(shown.isShowing)
        surface.release()
    }
}
