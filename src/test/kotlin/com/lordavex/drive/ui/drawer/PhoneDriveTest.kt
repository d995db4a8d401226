package com.lordavex.drive.ui.drawer

// Nothing in the program shows PhoneDriveScreen (see README), so the screen is built here directly.

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lordavex.drive.gate.AppCategory
import com.lordavex.drive.gate.GateDecision
import com.lordavex.drive.launcher.AppEntry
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
        val maps = AppEntry("com.example.maps", "com.example.maps.Main", "Maps", AppCategory.NAV)
        val tried = mutableListOf<AppEntry>()
        var dash = 0
        compose.setContent {
            PhoneDriveScreen(listOf(maps), { tried += it; GateDecision(false, false, false, "Parked only") }, { dash++ }, {})
        }
        // No route: the screen starts on APPS & MEDIA.
        compose.onNodeWithText("NAVIGATION APPS").assertExists()
        compose.onNodeWithText("↰ DIRECTIONS").performClick()
        compose.onNodeWithText("NO ROUTE YET").assertExists()
        compose.onNodeWithText("🔎 SET DESTINATION").performClick()
        assertEquals(1, dash)
        compose.onNodeWithText("♪ APPS & MEDIA").performClick()
        compose.onNodeWithText("Maps").performClick()
        assertEquals(listOf(maps), tried)
        compose.onNodeWithText("Parked only").assertExists()
    }
}
