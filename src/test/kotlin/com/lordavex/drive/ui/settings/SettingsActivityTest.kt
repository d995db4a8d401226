/*
 * Launches SettingsActivity as a real activity under AmniDriveApp and checks that a change made
 * there lands where it should. One test opens it on a tab named in the intent and checks the
 * config store's start-on-power flag. The other reaches it from MainActivity's Settings button and
 * checks that a wireless session runs through WirelessAaService against AaHeadUnitStub. The empty
 * compose rule attaches to whichever activity ActivityScenario launches. Store writes and service
 * work finish off the test thread, so both tests poll with timeouts.
 */
package com.lordavex.drive.ui.settings

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lordavex.drive.AmniDriveApp
import com.lordavex.drive.MainActivity
import com.lordavex.drive.mainThreadEmptyComposeRule
import com.lordavex.drive.ui.Dash
import com.lordavex.drive.ui.SettingsActivity
import com.lordavex.drive.wire.WirelessAaService
import java.net.ServerSocket
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.AaHeadUnitStub

/** SettingsActivity opened as HeliumSettings.classic opens it: a named page, changed there. */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(application = AmniDriveApp::class)
class SettingsActivityTest {
    @get:Rule val compose = mainThreadEmptyComposeRule()

    @Test
    fun namedTabOpensItsPane() {
        val app = ApplicationProvider.getApplicationContext<AmniDriveApp>()
        // EXTRA_TAB carries the page's name; AUTO opens the pane that holds the start-on-power
        // switch.
        val i = Intent(app, SettingsActivity::class.java).putExtra(SettingsActivity.EXTRA_TAB, "AUTO")
        ActivityScenario.launch<SettingsActivity>(i).use {
            compose.onNodeWithText("Start on power").performScrollTo().performClick()
            val end = System.currentTimeMillis() + 15_000
            // Each round reads the config flow's current value until the switch's write shows, for
            // at most 15 seconds. The assertion after the loop reports a timeout.
            while (System.currentTimeMillis() < end && !runBlocking { app.configStore.config.first().autoStartOnPower }) {
                compose.waitForIdle(); Thread.sleep(20)
            }
            assertTrue(runBlocking { app.configStore.config.first().autoStartOnPower })
        }
    }

    /** From the dash: Settings, ADVANCED, AMNI WIRE; CONNECT dials the typed host:port. */
    @Test
    fun wirePageConnectsToTheTypedAddress() {
        val app = ApplicationProvider.getApplicationContext<AmniDriveApp>()
        Dash.setWalked(app)
        // The dash's pollers never idle: its clock is stepped by hand.
        compose.mainClock.autoAdvance = false
        // Clicking Settings on the dash starts an activity. The intent read back from the
        // application's shadow becomes the value of the use block and is relaunched below.
        val settings = ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use {
            compose.onNodeWithTag("Settings").performClick()
            shadowOf(app).nextStartedActivity
        }
        // The settings screen has no such pollers, so the clock is left to run on its own again.
        compose.mainClock.autoAdvance = true
        val hu = AaHeadUnitStub()
        var svc: ServiceController<WirelessAaService>? = null
        try {
            ActivityScenario.launch<SettingsActivity>(settings).use {
                compose.onNodeWithText("ADVANCED").performScrollTo().performClick()
                compose.onNodeWithText("AMNI WIRE").performScrollTo().performClick()
                // A closed port shows the failure in the status; the stand-in's port brings the session up.
                val closed = ServerSocket(0).use { it.localPort }
                // Each round types host:port into the page's only text field, presses CONNECT and
                // waits for the status text that round expects.
                for ((port, status) in listOf(closed to "Status: Connect failed", hu.listen() to "Amni-Drive Live")) {
                    compose.onNode(hasSetTextAction()).performScrollTo().performTextReplacement("127.0.0.1:$port")
                    compose.onNodeWithText("CONNECT").performScrollTo().performClick()
                    // The page only sends an intent. The test takes the last started service
                    // intent with the TCP connect action and delivers it itself. The first round
                    // creates the service and the second reuses it, with the port passed as the
                    // start id.
                    val i = generateSequence { shadowOf(app).nextStartedService }.last { it.action == WirelessAaService.ACTION_CONNECT_TCP }
                    svc = (svc ?: Robolectric.buildService(WirelessAaService::class.java, i).create()).withIntent(i).startCommand(0, port)
                    compose.waitUntil(15_000) { compose.onAllNodesWithText(status, substring = true).fetchSemanticsNodes().isNotEmpty() }
                }
                // The stand-in head unit sees the session open its channels.
                compose.waitUntil(15_000) { hu.opened.size >= 4 }
            }
        } finally {
            // The head unit is dropped and the service destroyed even when a wait times out.
            hu.drop(); svc?.destroy()
        }
    }
}
