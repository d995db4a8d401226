package com.lordavex.drive.ui.drawer

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lordavex.drive.config.DriveConfig
import com.lordavex.drive.gate.AppCategory
import com.lordavex.drive.gate.DriveState
import com.lordavex.drive.launcher.AppEntry
import com.lordavex.drive.ui.AppDrawer
import com.lordavex.drive.ui.AppLauncherShape
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppDrawerTest {
    @get:Rule val compose = createComposeRule()

    private val apps = listOf(
        AppEntry("com.example.maps", "com.example.maps.Main", "Maps", AppCategory.NAV),
        AppEntry("com.example.tunes", "com.example.tunes.Main", "Tunes", AppCategory.MEDIA),
        AppEntry("com.example.tube", "com.example.tube.Main", "Tube", AppCategory.VIDEO),
    )

    @Test
    fun filterThenSearchLaunchesTheOnlyMatch() {
        val launched = mutableListOf<AppEntry>()
        compose.setContent {
            AppDrawer(apps, DriveConfig(), DriveState.PARKED, false, 1, AppLauncherShape.CLASSIC) { launched += it }
        }
        compose.onNodeWithText("NAV").performClick()
        compose.onNodeWithText("Maps").assertIsDisplayed()
        compose.onNodeWithText("Tube").assertDoesNotExist()
        compose.onNodeWithText("ALL").performClick()

        // SEARCH opens the overlay keyboard (no dash keyboard host here); "tu" still matches two.
        compose.onNodeWithText("🔎 SEARCH").performClick()
        compose.onNodeWithText("t").performClick()
        compose.onNodeWithText("u").performClick()
        compose.onNodeWithText("DONE ↵").assertExists()
        compose.onNodeWithText("Maps").assertDoesNotExist()
        compose.onNodeWithText("n").performClick()
        // One tile left: Enter reads OPEN and launches it.
        compose.onNodeWithText("OPEN ↵").performClick()
        assertEquals(listOf(apps[1]), launched)
    }

    @Test
    fun shapeChipsSwitchTheLauncherAndTilesLaunch() {
        var shape by mutableStateOf(AppLauncherShape.CLASSIC)
        val launched = mutableListOf<String>()
        compose.setContent {
            AppDrawer(apps, DriveConfig(), DriveState.PARKED, false, 1, shape, onSetAppShape = { shape = it }) {
                launched += it.packageName
            }
        }
        compose.onNodeWithText(AppLauncherShape.ORBITAL.glyph).performClick()
        assertEquals(AppLauncherShape.ORBITAL, shape)
        compose.onNodeWithText("SPIN / SAY").assertExists()
        // The wheel and the grid both show the app.
        assertEquals(2, compose.onAllNodesWithText("Maps").fetchSemanticsNodes().size)

        compose.onNodeWithText(AppLauncherShape.CAPSULE.glyph).performClick()
        compose.onNodeWithText("SPIN / SAY").assertDoesNotExist()
        compose.onNodeWithText("Nav").assertExists()          // capsule row's category line
        compose.onNodeWithText("Tube").performClick()

        compose.onNodeWithText(AppLauncherShape.HONEYCOMB.glyph).performClick()
        compose.onNodeWithText("Maps").performClick()
        compose.onNodeWithText(AppLauncherShape.MEDALLION.glyph).performClick()
        compose.onNodeWithText("Tunes").performClick()
        assertEquals(listOf("com.example.tube", "com.example.maps", "com.example.tunes"), launched)
        assertTrue(compose.onAllNodesWithText("Nav").fetchSemanticsNodes().isEmpty())
    }
}
