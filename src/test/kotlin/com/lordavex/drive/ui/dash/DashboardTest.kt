/*
 * Renders the full Dashboard with a theme collected from ThemeStore, with the drive state set to
 * moving. Menu entries, the rail, the status strip, the media box, the message banner and the
 * on-screen keyboards are driven by clicks. Effects are checked through the calls log, through
 * activities started on the shadow application, through ThemeStore values read back after a wait,
 * and through CarEmbed.pendingQuery. Changes saved to ThemeStore reach the screen only through the
 * collected flow, so those tests wait for the stored value.
 */
package com.lordavex.drive.ui.dash

import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.lordavex.drive.config.DriveConfig
import com.lordavex.drive.gate.AppCategory
import com.lordavex.drive.gate.DriveState
import com.lordavex.drive.gate.GateDecision
import com.lordavex.drive.launcher.AppEntry
import com.lordavex.drive.launcher.CarEmbed
import com.lordavex.drive.map.ReportStore
import com.lordavex.drive.map.TileStore
import com.lordavex.drive.media.IncomingMsg
import com.lordavex.drive.media.MessageFeed
import com.lordavex.drive.LinkActivity
import com.lordavex.drive.mainThreadComposeRule
import com.lordavex.drive.ui.CrashReportActivity
import com.lordavex.drive.ui.Dashboard
import com.lordavex.drive.ui.DashWidget
import com.lordavex.drive.ui.ThemeStore
import com.lordavex.drive.ui.TileLayout
import com.lordavex.drive.ui.UiTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech

/** The dashboard as LinkActivity's host screen builds it, its theme following ThemeStore. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w960dp-h400dp")
class DashboardTest {
    @get:Rule val rule = mainThreadComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val game = AppEntry("com.example.game", ".Main", "Racer", AppCategory.GAME)
    /**
     * The callbacks append here in the order they fire, so tests can assert both which callbacks
     * ran and their order.
     */
    private val calls = mutableListOf<String>()

    /**
     * The gate lambda allows a launch when allow is set, or once the passenger callback has run,
     * which lets a later launch pass.
     */
    private fun show(allow: Boolean = false, layoutChange: ((TileLayout) -> Unit)? = null) {
        val store = ThemeStore(ctx)
        rule.setContent {
            val theme by store.theme.collectAsState(UiTheme())
            Dashboard(listOf(game), DriveConfig(), DriveState.MOVING, false, theme, null, null, TileStore(ctx), ReportStore(ctx), true,
                { a -> calls += "launch ${a.label}"; GateDecision(allow || "passenger" in calls, true, false, "moving") },
                { calls += "passenger" }, { calls += "gate" }, { calls += "weather $it" }, { calls += "tutorial" }, { calls += "settings" },
                onLaunchRear = { calls += "rear ${it.label}" }, onLayoutChange = layoutChange)
        }
    }

    @Test fun railAndMenuSwitchPages() {
        show()
        rule.onNodeWithText("NAV").performClick()
        rule.onNodeWithText("🔎 SEARCH").assertExists()
        rule.onNodeWithText("☰").performClick()
        // APPS appears both on the rail and in the menu, and the last match is the menu entry.
        rule.onAllNodesWithText("APPS").onLast().performClick()
        rule.onNodeWithText("MENU").assertDoesNotExist()
        rule.onAllNodesWithText("Racer").onFirst().assertExists()
    }

    @Test fun menuEntriesReachTheirCallbacksAndSheets() {
        show()
        rule.onNodeWithText("☰").performClick()
        // The entry reads WEATHER ON, so tapping it reports the new value false.
        rule.onNodeWithText("WEATHER ON").performClick()
        rule.onNodeWithText("🔓 GATE OFF").performClick()
        rule.onNodeWithText("SETTINGS").performClick()
        assertEquals(listOf("weather false", "gate", "settings"), calls)
        rule.onNodeWithText("☰").performClick()
        rule.onNodeWithText("MAP STUDIO").performClick()
        rule.onNodeWithText("AMNI-MAP STUDIO").assertExists()
    }

    @Test fun menuOpensTutorialBugReportPhoneLinkAndMovesTheDock() {
        show()
        // Each call takes the next activity started on the application, so the checks must run in
        // launch order.
        val started = { shadowOf(ctx as android.app.Application).nextStartedActivity?.component?.className }
        rule.onNodeWithText("☰").performClick()
        rule.onNodeWithText("TUTORIAL").performClick()
        assertEquals(listOf("tutorial"), calls)
        rule.onNodeWithText("☰").performClick()
        rule.onNodeWithText("REPORT BUG").performClick()
        assertEquals(CrashReportActivity::class.java.name, started())
        rule.onNodeWithText("☰").performClick()
        rule.onNodeWithText("PHONE LINK").performClick()
        assertEquals(LinkActivity::class.java.name, started())
        rule.onNodeWithText("☰").performClick()
        // The label depends on the stored dock position, so it is read first to know which entry
        // to tap.
        val dock = runBlocking { ThemeStore(ctx).theme.first().dockPosition }
        rule.onNodeWithText(if (dock == 1) "DOCK: BOTTOM" else "DOCK: SIDE").performClick()
        // The wait ends once the stored position differs from the one read before the tap.
        rule.waitUntil(15_000) { runBlocking { ThemeStore(ctx).theme.first().dockPosition } != dock }
    }

    @Test fun statusStripOpensLayoutPickerAndPickingCloses() {
        val picked = mutableListOf<TileLayout>()
        show(layoutChange = { picked += it })
        rule.onNodeWithText("LAYOUT").performClick()
        rule.onNodeWithText("50 / 50 Split").performClick()
        assertEquals(listOf(TileLayout.SPLIT_50), picked)
        // Picking a layout closes the picker, so its other section is gone.
        rule.onNodeWithText("APP SHAPE").assertDoesNotExist()
    }

    @Test fun widgetPickerAddsAndReordersWidgets() {
        // Compass is removed first so the picker offers it as an addition.
        val before = runBlocking { ThemeStore(ctx).theme.first().widgets }.filter { it != DashWidget.COMPASS }
        runBlocking { ThemeStore(ctx).setWidgets(before) }
        show()
        rule.onNodeWithText("WIDGETS").performClick()
        rule.onNodeWithText("+ 🧿 Compass").performClick()
        // The added compass sits last, and its ▲ moves it one place up. For A, B, C the result is
        // A, B, compass, C.
        rule.onAllNodesWithText("▲").onLast().performClick()
        val want = before.dropLast(1) + DashWidget.COMPASS + before.last()
        rule.waitUntil(15_000) { runBlocking { ThemeStore(ctx).theme.first().widgets } == want }
    }

    @Test fun mediaSourcePickOpensWebAppInMediaBox() {
        show()
        rule.onAllNodesWithText("MEDIA").onFirst().performClick()
        rule.onNodeWithText("CAR WEB APPS").performClick()
        rule.onNodeWithText("🎧 Spotify Web").performClick()
        rule.onNodeWithText("MEDIA BOX").assertDoesNotExist()
        // Off the car surface too the web app opens in the media box (its tile, titled by the app).
        rule.onNodeWithText("Spotify Web").assertExists()
    }

    @Test fun messageBannerShowsLatestReadsAloudAndSkipDismisses() {
        show()
        // The message is posted after the content is set, so the banner must pick it up from the
        // shared feed.
        MessageFeed.post(IncomingMsg("com.example.chat", "Chat", "Ana", "On my way", 1L), "k1")
        rule.onNodeWithText("On my way").assertExists()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The speech engine reports ready only when its init listener is called, so that is done
        // before READ is tapped.
        rule.runOnIdle { tts.onInitListener.onInit(TextToSpeech.SUCCESS) }
        rule.onNodeWithText("🔊 READ").performClick()
        assertEquals("Message from Ana. On my way", tts.lastSpokenText)
        rule.onNodeWithText("SKIP").performClick()
        rule.onNodeWithText("On my way").assertDoesNotExist()
    }

    @Test fun orbKeyboardTypesDeletesAndSendsTheSearchToTheMap() {
        // The layout is stored before show() so the cockpit appears on the first composition.
        runBlocking { ThemeStore(ctx).setTileLayout(TileLayout.TWIN_CHRONO) }
        show()
        // The twin-chrono cockpit's map dial carries the orb's 🔎 button.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Tap ▶ or 🔎 Song").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithText("🔎").onFirst().performClick()
        rule.onNodeWithText("Search place or address in Amni-Map…").assertExists()
        // Typing p, a, x and then one ⌫ leaves "pa".
        listOf("p", "a", "x").forEach { rule.onNodeWithText(it).performClick() }
        rule.onNodeWithText("⌫").performClick()
        rule.onNodeWithText("FIND ↵").performClick()
        // FIND stores the query in CarEmbed.pendingQuery under the key "q" and closes the
        // keyboard.
        assertEquals("pa", CarEmbed.pendingQuery?.getString("q"))
        rule.onNodeWithText("FIND ↵").assertDoesNotExist()
    }

    @Test fun drawerSearchTypesOnTheDashboardKeyboard() {
        show()
        rule.onNodeWithText("APPS").performClick()
        rule.onNodeWithText("🔎 SEARCH").performClick()
        rule.onNodeWithText("Filter or launch installed apps…").assertExists()
        listOf("r", "a").forEach { rule.onNodeWithText(it).performClick() }
        // The search button echoes the typed filter.
        rule.onNodeWithText("🔎 ra").assertExists()
    }
}
