package com.lordavex.drive.ui.dash

import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.lordavex.drive.gate.AppCategory
import com.lordavex.drive.launcher.AppEntry
import com.lordavex.drive.ui.GateSheet
import com.lordavex.drive.ui.MediaCard
import com.lordavex.drive.ui.MediaSourceSheet
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Pieces of the dashboard as DashboardBoxContent and HomeTiles build them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w960dp-h400dp")
class DashPiecesTest {
    @get:Rule val rule = createComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test fun gateSheetOffersRearOnlyWhenPresent() {
        val calls = mutableListOf<String>()
        val rear = mutableStateOf(false)
        rule.setContent {
            GateSheet(AppEntry("com.example.game", ".Main", "Racer", AppCategory.GAME), rear.value, { calls += "rear" }, { calls += "passenger" }, { calls += "dismiss" })
        }
        rule.onNodeWithText("REAR SCREEN").assertDoesNotExist()
        rear.value = true
        rule.onNodeWithText("REAR SCREEN").performClick()
        rule.onNodeWithText("I'M THE PASSENGER").performClick()
        rule.onNodeWithText("CANCEL").performClick()
        assertEquals(listOf("rear", "passenger", "dismiss"), calls)
    }

    @Test fun mediaSourceSheetPicksNativeOrWebApp() {
        val tunes = AppEntry("com.example.music", ".Main", "Tunes", AppCategory.MEDIA)
        val picked = mutableListOf<String>()
        rule.setContent {
            MediaSourceSheet(listOf(tunes), listOf(tunes, AppEntry("com.example.game", ".Main", "Racer", AppCategory.GAME)), {},
                { picked += it.packageName }, { picked += it.id })
        }
        rule.onNodeWithText("Racer").assertDoesNotExist()
        rule.onNodeWithText("Tunes").performClick()
        rule.onNodeWithText("CAR WEB APPS").performClick()
        rule.onNodeWithText("🎧 Spotify Web").performClick()
        assertEquals(listOf("com.example.music", "spotify"), picked)
    }

    @Test fun mediaTransportGoesToTheEmbeddedApp() {
        val app = AppEntry("com.example.music", ".Main", "Tunes", AppCategory.MEDIA)
        rule.setContent { MediaCard(Modifier, app, null, "Tunes", false, false, {}, {}, {}, null) }
        rule.onNodeWithText("⏭").performClick()
        rule.onNodeWithText("▶").performClick()
        val keys = shadowOf(ctx as android.app.Application).broadcastIntents
            .filter { it.action == Intent.ACTION_MEDIA_BUTTON && it.`package` == app.packageName }
            .mapNotNull { (it.getParcelableExtra(Intent.EXTRA_KEY_EVENT) as? KeyEvent)?.takeIf { e -> e.action == KeyEvent.ACTION_DOWN }?.keyCode }
        assertEquals(listOf(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PLAY), keys)
    }
}
