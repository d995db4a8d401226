/*
 * Checks that a destination placed in the shared AaNavState makes a MOVING dashboard fetch a route
 * from the local OSRM stub and show the next turn. Because the stub's URL is written into
 * OsrmRouting.baseUrl when the test instance is built, every route request goes to it. The car's
 * position is a Compose state that the dashboard reads, so assigning it moves the car and triggers
 * recomposition. AaNavState is shared by every test, so the tests compare route identity with the
 * route that was there before, and teardown closes the stub and consumes any pending destination.
 */
package com.lordavex.drive.ui.dash

import android.content.Context
import android.location.Location
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.lordavex.drive.aa.AaNavState
import com.lordavex.drive.config.DriveConfig
import com.lordavex.drive.gate.DriveState
import com.lordavex.drive.gate.GateDecision
import com.lordavex.drive.mainThreadComposeRule
import com.lordavex.drive.map.OsrmRouting
import com.lordavex.drive.map.Place
import com.lordavex.drive.map.ReportStore
import com.lordavex.drive.map.TileStore
import com.lordavex.drive.ui.Dashboard
import com.lordavex.drive.ui.UiTheme
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.OsrmStub

/** A destination handed over from Android Auto opens NAV, routes through the OSRM stand-in and shows the turn banner. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w960dp-h400dp")
class RouteTest {
    @get:Rule val rule = mainThreadComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Property initialisers run before each test, so the stub is listening and the base URL is
     * redirected before the dashboard can request a route.
     */
    private val osrm = OsrmStub().also { OsrmRouting.baseUrl = it.url }

    /**
     * The stub is closed and AaNavState's pending go is consumed, so state set here is not carried
     * into the next test.
     */
    @After fun close() { osrm.close(); AaNavState.consumeGo() }

    /**
     * A plain fix with only latitude and longitude set; the provider name is only a label.
     */
    private fun at(lat: Double, lon: Double) = Location("gps").apply { latitude = lat; longitude = lon }
    /** The fix the dashboard is shown with; setting it recomposes the dashboard. */
    private var here by mutableStateOf(at(48.0, 11.0))

    /**
     * `here` is read inside the content lambda, so a later assignment recomposes the dashboard
     * with the new fix; no displayId is passed here.
     */
    private fun showDashboard() = rule.setContent {
        Dashboard(emptyList(), DriveConfig(), DriveState.MOVING, false, UiTheme(), here, null, TileStore(ctx), ReportStore(ctx), false,
            { GateDecision(true, false, false, "") }, {}, {}, {}, {}, {})
    }

    @Test fun aaDestinationRoutesAndShowsTurnBanner() {
        showDashboard()
        // Depot is 0.01° north and east of the fix, about 1.1 km north and roughly 0.75 km east at
        // this latitude.
        AaNavState.requestGo(Place("Depot", "", 48.01, 11.01))
        // waitForIdle inside the poll lets compositions and effects run between checks until a
        // route appears.
        rule.waitUntil(10_000) { rule.waitForIdle(); AaNavState.route != null }
        // The turn text is expected from the stub's reply and is matched as a substring of the
        // banner.
        rule.onNodeWithText("Turn right onto East Street", substring = true).assertExists()
        // The search button stays on screen alongside the active route.
        rule.onNodeWithText("🔎 SEARCH").assertExists()
    }

    @Test fun aNewRouteIsGuidedFromItsOwnFirstTurn() {
        showDashboard()
        // The route already in AaNavState is captured, so the wait below checks for a new object
        // rather than for any non-null route.
        val before = AaNavState.route
        // Depot is 0.01° north and 0.002° east, about 1.1 km north and 0.15 km east.
        AaNavState.requestGo(Place("Depot", "", 48.01, 11.002))
        rule.waitUntil(10_000) { rule.waitForIdle(); AaNavState.route !== before }
        val first = AaNavState.route
        // Past the first route's turn, its arrival 150 m ahead is the cue.
        here = at(48.0099, 11.0001)
        // Waits until the arrival cue for the first route is shown at the new fix.
        rule.waitUntil(10_000) { rule.waitForIdle(); rule.onAllNodesWithText("You have arrived", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // The new route from here starts with its own turn, not at the old route's last step.
        AaNavState.requestGo(Place("Yard", "", 47.99, 10.99))
        // Reference inequality (!==) detects the freshly computed route, even if it compared equal
        // to the old one.
        rule.waitUntil(10_000) { rule.waitForIdle(); AaNavState.route !== first }
        rule.waitForIdle()
        // The second route's first turn must be shown, which proves guidance restarted at the new
        // route's own first turn.
        rule.onNodeWithText("Turn right onto West Street", substring = true).assertExists()
    }
}
