/*
 * Renders the cockpit layouts with marker text placed in the map, media and widget slots, so the
 * asserts can see which slot or built-in pane each layout shows. One test reuses a single
 * BespokeLayoutHost and changes its layout through a Compose state, waiting for idle before
 * checking each layout's expected texts. The other drives HeliumDrumCockpit through its face rail,
 * a swipe and the settings gear, counting settings opens in a local variable.
 */
package com.lordavex.drive.ui.drawer

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.unit.dp
import com.lordavex.drive.config.DriveConfig
import com.lordavex.drive.gate.AppCategory
import com.lordavex.drive.helium.HeliumDrumCockpit
import com.lordavex.drive.launcher.AppEntry
import com.lordavex.drive.mainThreadComposeRule
import com.lordavex.drive.ui.BespokeLayoutHost
import com.lordavex.drive.ui.TileLayout
import com.lordavex.drive.ui.UiTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CockpitTest {
    @get:Rule val compose = mainThreadComposeRule()

    /**
     * True when at least one node shows the text, so repeated texts such as the speed do not fail
     * the check.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun everyCockpitLayoutRendersItsPods() {
        // Reassigning this state recomposes the same host with the next layout, without calling
        // setContent again.
        var layout by mutableStateOf(TileLayout.TWIN_CHRONO)
        val apps = listOf(AppEntry("com.example.maps", "com.example.maps.Main", "Maps", AppCategory.NAV))
        compose.setContent {
            // The positional 42 is the value the speed dial is expected to show as "42"; the three
            // named slots receive marker text.
            BespokeLayoutHost(
                layout, 0.dp, 8.dp, false, false, null, 42, null, null, DriveConfig(), false, false, false,
                null, null, null, apps, {}, {}, {}, null, {}, {}, {}, {}, {},
                map = { m, _ -> Box(m) { Text("MAP-POD") } },
                media = { m, _ -> Box(m) { Text("MEDIA-POD") } },
                widgets = { m -> Box(m) { Text("WIDGETS-POD") } },
            )
        }
        // Layout → texts its pods show: the map, the native turntable/deck (or the bare media pane),
        // and the speed dial.
        val expect = mapOf(
            TileLayout.TWIN_CHRONO to listOf("MAP-POD", "Tap ▶ or 🔎 Song", "42"),
            TileLayout.SOLAR_ORBIT to listOf("MAP-POD", "Tap ▶ or 🔎 Song", "42"),
            TileLayout.ORB_CENTER to listOf("MAP-POD", "Tap ▶ or 🔎 Song", "42"),
            TileLayout.HORIZON_DIALS to listOf("MAP-POD", "Tap ▶ or 🔎 Song", "42"),
            TileLayout.HEX_COCKPIT to listOf("MAP-POD", "MEDIA-POD"),
            TileLayout.CAPSULE_DECK to listOf("MAP-POD", "Tap ▶ or 🔎 Song"),
            TileLayout.DRUM_3D to listOf("MAP-POD", "AMNI-MAP 3D", "VOICE & APPS"),
        )
        // Every layout is checked in the map's insertion order, each in the same composition.
        for ((l, texts) in expect) {
            layout = l
            compose.waitForIdle()
            // The message names the layout and the missing text, so a failure shows which pod is
            // missing.
            for (t in texts) assertTrue("$l shows $t", shown(t))
        }
    }

    @Test
    fun drumTurnsBetweenFacesAndOpensSettings() {
        // Counts onOpenSettings calls, so the gear tap can be checked as exactly one call.
        var settings = 0
        compose.setContent {
            HeliumDrumCockpit(
                UiTheme(), 30, null,
                mapContent = { m -> Text("MAP-FACE", m) },
                mediaContent = { m -> Text("MEDIA-FACE", m) },
                appsContent = { m -> Text("APPS-FACE", m) },
                onOpenSettings = { settings++ },
            )
        }
        // The drum starts on the map face.
        compose.onNodeWithText("MAP-FACE").assertExists()
        // The rail turns the drum to a face; the settle loop brings its live content in.
        compose.onNodeWithText("MEDIA").performClick()
        // Idle lets the settle loop finish turning, so the media face's content is live before it
        // is checked.
        compose.waitForIdle()
        compose.onNodeWithText("MEDIA-FACE").assertExists()
        // Only the face in front shows its content; the map face's content is gone.
        compose.onNodeWithText("MAP-FACE").assertDoesNotExist()
        // A drag spins it on to a later face.
        compose.onRoot().performTouchInput { swipeUp() }
        compose.waitForIdle()
        // After the swipe, the media face is no longer the one in front.
        compose.onNodeWithText("MEDIA-FACE").assertDoesNotExist()
        compose.onNodeWithText("⚙").performClick()
        // Exactly one settings open after one tap.
        assertEquals(1, settings)
    }
}
