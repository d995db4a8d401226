/*
 * Renders two sheets with arguments chosen for the branches named in the class comment. The gate
 * sheet is given no rear display. The media source sheet is given separate media-app and all-app
 * lists, and it sends a native pick or a web-app pick to different callbacks.
 */
package com.lordavex.drive.ui.dash

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lordavex.drive.gate.AppCategory
import com.lordavex.drive.launcher.AppEntry
import com.lordavex.drive.mainThreadComposeRule
import com.lordavex.drive.ui.GateSheet
import com.lordavex.drive.ui.MediaSourceSheet
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Sheets of the dashboard as DashboardBoxContent builds them: the branches its own tests do not take. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w960dp-h400dp")
class DashPiecesTest {
    @get:Rule val rule = mainThreadComposeRule()

    @Test fun gateSheetHidesRearWithoutARearDisplay() {
        // The second argument false means there is no rear display, so the rear-screen choice is
        // left out.
        rule.setContent { GateSheet(AppEntry("com.example.game", ".Main", "Racer", AppCategory.GAME), false, {}, {}, {}) }
        rule.onNodeWithText("I'M THE PASSENGER").assertExists()
        rule.onNodeWithText("REAR SCREEN").assertDoesNotExist()
    }

    @Test fun mediaSourceSheetPicksNativeOrWebApp() {
        val tunes = AppEntry("com.example.music", ".Main", "Tunes", AppCategory.MEDIA)
        val picked = mutableListOf<String>()
        rule.setContent {
            // The first list is the media apps and the second is every app. Only the first is
            // offered, so the game is not shown.
            MediaSourceSheet(listOf(tunes), listOf(tunes, AppEntry("com.example.game", ".Main", "Racer", AppCategory.GAME)), {},
                { picked += it.packageName }, { picked += it.id })
        }
        rule.onNodeWithText("Racer").assertDoesNotExist()
        rule.onNodeWithText("Tunes").performClick()
        rule.onNodeWithText("CAR WEB APPS").performClick()
        rule.onNodeWithText("🎧 Spotify Web").performClick()
        // A native pick records the package name and a web-app pick records its id, in the order
        // they were clicked.
        assertEquals(listOf("com.example.music", "spotify"), picked)
    }
}
