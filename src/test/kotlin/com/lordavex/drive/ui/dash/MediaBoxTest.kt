/*
 * Drives the car dashboard on a 960×400 dp surface with the stub media player installed and
 * registered as a launchable app, then works the media box end to end. The test picks the player
 * from the MEDIA category, opens its controls, browses into a folder, plays an item and checks the
 * command the stub received. It then types a search on the on-screen keyboard, plays the result,
 * and checks both the stub's last command and its current title. Each step that waits on the
 * player polls for visible text with a timeout instead of assuming the text is there after a
 * click.
 */
package com.lordavex.drive.ui.dash

import com.lordavex.drive.launcher.addLauncherActivity
import android.content.ComponentName
import android.content.Context
import androidx.compose.ui.test.onAllNodesWithContentDescription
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
import com.lordavex.drive.mainThreadComposeRule
import com.lordavex.drive.map.ReportStore
import com.lordavex.drive.map.TileStore
import com.lordavex.drive.ui.Dashboard
import com.lordavex.drive.ui.UiTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.MediaPlayerStub

/** The media box on the car surface, with stubs/MediaPlayerStub picked as its app. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w960dp-h400dp")
class MediaBoxTest {
    /**
     * One Compose rule serves setContent and every node finder below.
     */
    @get:Rule val rule = mainThreadComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /**
     * Counts matches rather than using onNodeWithText, which would throw on zero or several
     * matches; this makes it usable inside waitUntil polls.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test fun mediaControlsStandInBrowsesAndSearchesThePlayersLibrary() {
        // The stub keeps a log of received commands and its current track, which the asserts at
        // the end read back.
        val player = MediaPlayerStub(ctx).apply { install(ctx) }
        // Launchable, so the player reads as a real app that needs the car-app engine.
        val cn = addLauncherActivity(ctx, ComponentName(MediaPlayerStub.PKG, "${MediaPlayerStub.PKG}.Main"))
        rule.setContent {
            // A single MEDIA entry, PARKED state, and a gate lambda that always returns an allowed
            // GateDecision, so nothing blocks the launch; displayId 1 names the display the
            // dashboard is shown on.
            Dashboard(listOf(AppEntry(MediaPlayerStub.PKG, cn.className, "Stub Player", AppCategory.MEDIA)), DriveConfig(), DriveState.PARKED,
                false, UiTheme(), null, null, TileStore(ctx), ReportStore(ctx), false, { GateDecision(true, false, false, "") }, {}, {}, {}, {}, {}, displayId = 1)
        }
        // More than one node reads MEDIA, so the first is taken.
        rule.onAllNodesWithText("MEDIA").onFirst().performClick()
        // The label also appears in more than one node; the last one is clicked.
        rule.onAllNodesWithText("Stub Player").onLast().performClick()
        rule.onNodeWithText("♪ MEDIA CONTROLS").performClick()
        // Up to 15 s for the player's library to show its top folder.
        rule.waitUntil(15_000) { shown("Night Drive") }
        rule.onNodeWithText("Night Drive").performClick()
        rule.waitUntil(15_000) { shown("Slow Tunnel") }
        rule.onNodeWithText("Slow Tunnel").performClick()
        rule.waitForIdle()
        // Opening the Night Drive folder and tapping Slow Tunnel must reach the stub as the media
        // id "night/2".
        assertEquals("mediaId night/2", player.commands.last())
        // The last node described as Type is the one that opens the on-screen keyboard for the
        // search.
        rule.onAllNodesWithContentDescription("Type").onLast().performClick()
        "milestones".forEach { rule.onNodeWithText("$it").performClick() }
        // Substring match, because the PLAY label carries extra characters; the last match is
        // taken.
        rule.onAllNodesWithText("PLAY", substring = true).onLast().performClick()
        rule.waitForIdle()
        // Both values sit in one list, so a failure shows the sent search and the resulting title
        // side by side.
        assertEquals(listOf("search milestones", "Open Highway"), listOf(player.commands.last(), player.current?.title))
    }
}
