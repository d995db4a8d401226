/*
 * Renders HOME's tiles through Dashboard, parked and with a gate that allows every launch, with
 * the theme collected from the shared ThemeStore. Drags, double taps, menu toggles and edit mode
 * are checked through values saved to ThemeStore, polled until they change. Layout is checked
 * through tagged nodes and their bounds. Media transport is checked through key-event broadcasts
 * and started activities recorded on the shadow application.
 */
package com.lordavex.drive.ui.dash

import com.lordavex.drive.launcher.installLauncherApp
import android.content.Context
import android.app.Application
import android.content.Intent
import android.view.KeyEvent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ApplicationProvider
import com.lordavex.drive.config.DriveConfig
import com.lordavex.drive.gate.AppCategory
import com.lordavex.drive.gate.DriveState
import com.lordavex.drive.gate.GateDecision
import com.lordavex.drive.launcher.AppEntry
import com.lordavex.drive.launcher.MirrorGrant
import com.lordavex.drive.mainThreadComposeRule
import com.lordavex.drive.map.ReportStore
import com.lordavex.drive.map.TileStore
import com.lordavex.drive.ui.DashWidget
import com.lordavex.drive.ui.Dashboard
import com.lordavex.drive.ui.ThemeStore
import com.lordavex.drive.ui.TileLayout
import com.lordavex.drive.ui.UiTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** HOME's tiles as the dashboard builds them (three-pane cockpit on a 960×400 dp landscape screen). */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w960dp-h400dp")
class HomeTilesTest {
    @get:Rule val rule = mainThreadComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val store = ThemeStore(ctx)

    /**
     * displayId is passed only when a test needs the dashboard to think it is on a particular
     * display.
     */
    private fun show(apps: List<AppEntry> = emptyList(), displayId: Int? = null) = rule.setContent {
        val theme by store.theme.collectAsState(UiTheme())
        Dashboard(apps, DriveConfig(), DriveState.PARKED, false, theme, null, null, TileStore(ctx), ReportStore(ctx), false,
            { GateDecision(true, false, false, "") }, {}, {}, {}, {}, {}, displayId = displayId)
    }

    /**
     * Unlike assertExists, this returns false instead of throwing, so it can sit inside waitUntil.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun saved() = runBlocking { store.theme.first() }

    @Test fun dividerDragPersistsSplitAndDoubleTapResets() {
        show()
        // Dragging the first divider 120 px to the right lowers the stored map split ratio below
        // 0.5.
        rule.onAllNodesWithTag("divider").onFirst().performTouchInput { swipeRight(centerX, centerX + 120f) }
        rule.waitUntil(15_000) { saved().mapSplitRatio < 0.5f }
        rule.onAllNodesWithTag("divider").onFirst().performTouchInput { doubleClick() }
        // A double tap resets the ratio to 0.56.
        rule.waitUntil(15_000) { saved().mapSplitRatio == 0.56f }
    }

    @Test fun swapPutsMediaLeftOfMap() {
        show()
        rule.onNodeWithText("☰").performClick()
        rule.onNodeWithText("SWAP MAP ⇄ MEDIA").performClick()
        rule.waitUntil(15_000) { saved().swapMapMedia }
        rule.waitForIdle()
        // Media left of the map means its left edge has the smaller x.
        val media = rule.onNodeWithTag("tile-media").getBoundsInRoot().left
        val map = rule.onNodeWithTag("map-card").getBoundsInRoot().left
        assertTrue(media < map)
    }

    @Test fun expandMediaHidesOtherTilesAndRestores() {
        show()
        // ⤢ can occur on more than one tile, so the match is limited to the one inside the media
        // tile.
        val expand = rule.onNode(hasText("⤢") and hasAnyAncestor(hasTestTag("tile-media")))
        expand.performClick()
        rule.onNodeWithTag("map-card").assertDoesNotExist()
        expand.performClick()
        rule.onNodeWithTag("map-card").assertExists()
    }

    @Test fun railEditDragsWidgetDown() {
        show()
        val before = saved().widgets
        // The test relies on weather being the first widget. With no weather data it shows "--°",
        // which is the drag handle used below.
        assertTrue(before.first() == DashWidget.WEATHER)
        rule.onNodeWithText("EDIT").performClick()
        rule.onNodeWithText("--°").performTouchInput { swipeDown(centerY, centerY + 80f) }
        // Dragging 80 px down in edit mode swaps the first two widgets and leaves the rest in
        // order.
        rule.waitUntil(15_000) { saved().widgets == listOf(before[1], before[0]) + before.drop(2) }
    }

    @Test fun aCockpitLayoutRendersItsPods() {
        show()
        // Each layout's pods are checked in CockpitTest; here the dashboard picks the cockpit host.
        runBlocking { store.setTileLayout(TileLayout.DRUM_3D) }
        // The drum layout's cockpit shows a "VOICE & APPS" pod.
        rule.waitUntil(15_000) { shown("VOICE & APPS") }
    }

    @Test fun mediaCardTransportGoesToThePickedApp() {
        val tunes = AppEntry("com.example.music", ".Main", "Tunes", AppCategory.MEDIA)
        show(listOf(tunes))
        rule.onAllNodesWithText("MEDIA").onFirst().performClick()
        rule.onAllNodesWithText("Tunes").onLast().performClick()
        rule.onNodeWithText("⏭").performClick()
        rule.onNodeWithText("▶").performClick()
        // Only ACTION_DOWN events are kept, so each press is counted once even though a press may
        // send both down and up.
        val keys = shadowOf(ctx as Application).broadcastIntents
            .filter { it.action == Intent.ACTION_MEDIA_BUTTON && it.`package` == tunes.packageName }
            .mapNotNull { (it.getParcelableExtra(Intent.EXTRA_KEY_EVENT) as? KeyEvent)?.takeIf { e -> e.action == KeyEvent.ACTION_DOWN }?.keyCode }
        // Picking the app wakes it with a PLAY first.
        assertEquals(listOf(KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PLAY), keys)
    }

    @Test fun realAppWithoutEngineOffersStandInsAndMirrorAsksForTheGrant() {
        val pkg = "com.example.player"
        // The package is installed so the dashboard treats it as a real app rather than one with a
        // built-in engine, and displayId 1 is passed along.
        installLauncherApp(ctx, pkg)
        show(listOf(AppEntry(pkg, "$pkg.Main", "Player", AppCategory.MEDIA)), displayId = 1)
        rule.onAllNodesWithText("MEDIA").onFirst().performClick()
        rule.onAllNodesWithText("Player").onLast().performClick()
        rule.onNodeWithText("PLAYER · REAL APP").assertExists()
        rule.onNodeWithText("📱 SHARE PHONE SCREEN").performClick()
        rule.onNodeWithText("Opening Player").assertExists()
        // The sequence drains every queued start until none is left, so MirrorGrant is found
        // wherever it falls in the order.
        val started = generateSequence { shadowOf(ctx as Application).nextStartedActivity }.map { it.component?.className }.toList()
        assertTrue(started.toString(), MirrorGrant::class.java.name in started)
    }
}
