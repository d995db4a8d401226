/*
 * Builds the phone drive screen directly with stub callbacks. The first test checks its tabs, the
 * set-destination callback, and that a launch refused by the gate shows the gate's reason. The
 * second test injects a car fix through the app's tracker and writes synthetic routes straight
 * into the shared AaNavState, whose steps are placed north or south of that fix. It checks that
 * after a route change the directions start from the new route's first step rather than the old
 * route's step index. The global route is reset in a finally block so other tests never see it.
 */
package com.lordavex.drive.ui.drawer

// Nothing in the program shows PhoneDriveScreen (see README), so the screen is built here directly.

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.lordavex.drive.AmniDriveApp
import com.lordavex.drive.aa.AaNavState
import com.lordavex.drive.gate.AppCategory
import com.lordavex.drive.gate.GateDecision
import com.lordavex.drive.launcher.AppEntry
import com.lordavex.drive.map.RoutePoint
import com.lordavex.drive.map.RouteResult
import com.lordavex.drive.map.RouteStep
import com.lordavex.drive.mainThreadComposeRule
import com.lordavex.drive.ui.PhoneDriveScreen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhoneDriveTest {
    @get:Rule val compose = mainThreadComposeRule()

    @Test
    fun tabsSwitchAndABlockedLaunchShowsItsReason() {
        // The only app entry, a NAV app, which the gate will refuse.
        val maps = AppEntry("com.example.maps", "com.example.maps.Main", "Maps", AppCategory.NAV)
        val tried = mutableListOf<AppEntry>()
        // Counts calls to the set-destination callback.
        var dash = 0
        compose.setContent {
            // The gate records each attempt and refuses with the reason "Parked only", which the
            // screen is expected to display.
            PhoneDriveScreen(listOf(maps), { tried += it; GateDecision(false, false, false, "Parked only") }, { dash++ }, {})
        }
        // No route: the screen starts on APPS & MEDIA.
        compose.onNodeWithText("NAVIGATION APPS").assertExists()
        // With no route, the directions tab shows an empty state.
        compose.onNodeWithText("↰ DIRECTIONS").performClick()
        compose.onNodeWithText("NO ROUTE YET").assertExists()
        // The button does not route anything itself; it only calls the dashboard callback once.
        compose.onNodeWithText("🔎 SET DESTINATION").performClick()
        assertEquals(1, dash)
        compose.onNodeWithText("♪ APPS & MEDIA").performClick()
        compose.onNodeWithText("Maps").performClick()
        // The tap reached the gate exactly once, with the Maps entry.
        assertEquals(listOf(maps), tried)
        // The refusal reason from the GateDecision is shown on screen.
        compose.onNodeWithText("Parked only").assertExists()
    }

    /** Steps named by their distance north (+) or south (-) of the fix at 44.0, 9.0, in metres. */
    private fun route(vararg steps: Pair<String, Int>) = RouteResult(listOf(RoutePoint(44.0, 9.0)), emptyList(), 5000.0, 600.0,
        steps.mapIndexed { i, (name, m) ->
            RouteStep(if (i == 0) "depart" else if (i == steps.lastIndex) "arrive" else "turn", "left", name, 44.0 + m / 111_195.0, 9.0, 500.0)
        })

    @Test
    fun aNewRouteStartsAtItsOwnFirstStep() {
        val app = ApplicationProvider.getApplicationContext<AmniDriveApp>()
        // The fix is the same point the route helper measures from, so each step's offset is its
        // straight-line distance from the car.
        app.tracker.injectCarLocation(44.0, 9.0)
        // The fix is nearest Beta, the old route's third step.
        AaNavState.route = route("A0" to 0, "Alpha Rd" to 2000, "Beta Rd" to 300, "A3" to 3000)
        // The try protects the reset of the shared route even when an assertion fails.
        try {
            compose.setContent { PhoneDriveScreen(emptyList(), { GateDecision(true, false, false, "") }, {}, {}) }
            // Waits until the old route's guidance has settled on Beta Rd.
            compose.waitUntil(5_000) { compose.onAllNodesWithText("Beta Rd", substring = true).fetchSemanticsNodes().isNotEmpty() }
            // Planned from the old step index, the new route would start at Delta, its fourth step.
            AaNavState.route = route("B0" to 0, "Gamma Rd" to 300, "Crest Rd" to 2000, "Delta Rd" to -1000, "B4" to 3000)
            // Waiting for Delta Rd to appear shows that the new route's steps have been rendered.
            compose.waitUntil(5_000) { compose.onAllNodesWithText("Delta Rd", substring = true).fetchSemanticsNodes().isNotEmpty() }
            compose.waitForIdle()
            // Gamma Rd is built as a left turn 300 m north of the fix (44.0 + 300 / 111195 ≈
            // 44.0027°), and the banner must name it.
            compose.onNodeWithText("Turn left onto Gamma Rd").assertExists()
        } finally {
            // AaNavState is global, so the route is cleared even on failure.
            AaNavState.route = null
        }
    }
}
