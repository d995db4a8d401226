/*
 * Starts the app the way Android does under Robolectric and checks what happens first. It covers
 * how the Application sets itself up in each process, where MainActivity's intent extras and
 * actions lead, and the Compose screens reached from the dash: the walkthrough, the apps surface,
 * the settings about page and the setup wizard's greeting. The compose rule keeps composition
 * coroutines on the main thread, and its clock is stepped by hand, so every interaction is
 * followed by step() to let frames and posted work run. Activities and services that the screens
 * start are read back from the shadow application's queues, and some of them are then launched
 * explicitly.
 */
package com.lordavex.drive

import android.app.Application
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Looper
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lordavex.drive.diag.CrashReporter
import com.lordavex.drive.ui.CrashReportActivity
import com.lordavex.drive.ui.Dash
import com.lordavex.drive.ui.SettingsActivity
import com.lordavex.drive.ui.SetupActivity
import com.lordavex.drive.update.OtaUpdater
import com.lordavex.drive.wire.AoaProbeService
import com.lordavex.drive.wire.ProjectionHostService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * The Application instance Robolectric created from the manifest for this test. Launches use
     * it, and its shadow holds the queues of started activities and services.
     */
    private val app: AmniDriveApp = ApplicationProvider.getApplicationContext()
    /**
     * An empty rule hosts the compositions of activities that the test launches itself, so several
     * scenarios can share one rule and one clock.
     */
    @get:Rule val compose = mainThreadEmptyComposeRule()

    /** MainActivity from its launcher intent, on a stepped clock (the app's pollers never idle). */
    private fun launch(): ActivityScenario<MainActivity> {
        // Turned off before the launch so that even the first frames run on the stepped clock;
        // with auto-advance on, waiting for idle would never end.
        compose.mainClock.autoAdvance = false
        return ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
            .also { step() }
    }

    /**
     * Each of the five rounds moves both clocks by 100 ms, 500 ms in all. The Compose clock drives
     * frames and animations, while the looper runs Handler posts and the coroutines that
     * MainThreadDispatcher queues; moving only one of them leaves the other's work pending.
     */
    private fun step() = repeat(5) {
        compose.mainClock.advanceTimeBy(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    @Test fun appCreatesItsStoresInTheMainProcessAndSkipsInTheCrashProcess() {
        // Robolectric created the manifest's Application in the main process.
        app.configStore; app.themeStore; app.tracker
        // Its uncaught exceptions go to CrashReporter.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler()!!.javaClass.name.startsWith(CrashReporter::class.java.name))
        // With the ":crash" suffix on the process name, a second instance is attached by
        // reflection, because attach is a hidden Application method, and then created the way the
        // crash process would create it.
        ShadowApplication.setProcessName("${app.packageName}:crash")
        val crash = AmniDriveApp()
        Application::class.java.getDeclaredMethod("attach", Context::class.java)
            .apply { isAccessible = true }.invoke(crash, app.baseContext)
        crash.onCreate()
        // In that process the stores are never created, so reading configStore throws instead of
        // returning a store.
        assertFalse(runCatching { crash.configStore }.isSuccess)
    }

    @Test fun intentExtrasReachTheirTargets() {
        // Marks the walkthrough as done so that MainActivity goes straight past it; the
        // walkthrough test below shows it appears otherwise.
        Dash.setWalked(app)
        ActivityScenario.launch<MainActivity>(
            Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_OTA, true)).use {
            // nextStartedActivity removes the entry it returns, so each check sees only what its
            // own launch started.
            val next = shadowOf(app).nextStartedActivity
            assertEquals(SettingsActivity::class.java.name, next.component?.className)
            assertEquals("UPDATES", next.getStringExtra("amni_settings_tab"))
        }
        // The own-stack intent must keep the screen on and start the projection host service.
        ActivityScenario.launch<MainActivity>(MainActivity.ownStackIntent(app)).use { s ->
            s.onActivity { a ->
                assertTrue(a.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
            }
            // generateSequence stops at the first null, so this drains every service started so
            // far; the projection host only has to be among them.
            val started = generateSequence { shadowOf(app).nextStartedService }.map { it.component?.className }.toList()
            assertTrue(started.toString(), ProjectionHostService::class.java.name in started)
        }
        ActivityScenario.launch<MainActivity>(
            Intent(app, MainActivity::class.java).setAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)).use {
            val started = generateSequence { shadowOf(app).nextStartedService }.toList()
            // The accessory-attached action is handed on to the probe service, and both its class
            // and its action are checked.
            assertTrue(started.toString(), started.any {
                it.component?.className == AoaProbeService::class.java.name && it.action == AoaProbeService.ACTION_ATTACH })
        }
    }

    @Test fun walkthroughShowsItsStepsAndDoneLeadsToTheDashForGood() {
        launch().use {
            compose.onNodeWithText("Set up AmniDrive").assertExists()
            // performScrollTo animates the scroll, which a stopped clock never finishes.
            compose.onNodeWithTag("Done").performSemanticsAction(SemanticsActions.OnClick); step()
            // The Apps tag belongs to the dash, so finding it shows that Done replaced the
            // walkthrough.
            compose.onNodeWithTag("Apps").assertExists()
            assertTrue(Dash.walked(app))
        }
        // A second launch in the same test reads the walked flag that Done stored, so the
        // walkthrough stays hidden.
        launch().use { compose.onNodeWithText("Set up AmniDrive").assertDoesNotExist() }
    }

    @Test fun dashAppsButtonOpensTheAppsSurfaceAndBackReturns() {
        Dash.setWalked(app)
        launch().use { s ->
            compose.onNodeWithText("Waiting for location").assertExists()
            compose.onNodeWithTag("Apps").performClick(); step()
            // The SEARCH label marks the apps surface; its absence after back shows that the
            // surface closed while the activity stayed on the dash.
            compose.onNodeWithText("🔎 SEARCH").assertExists()
            s.onActivity { it.onBackPressedDispatcher.onBackPressed() }; step()
            compose.onNodeWithText("🔎 SEARCH").assertDoesNotExist()
            compose.onNodeWithTag("Apps").assertExists()
        }
    }

    /** From the dash, Settings, then the ABOUT page; taps the first [label] there and returns what it started. */
    private fun aboutTap(label: String): Intent {
        Dash.setWalked(app)
        // The dash starts Settings rather than the test, so the intent is taken from the queue and
        // then launched with its extras intact.
        val settings = launch().use {
            compose.onNodeWithTag("Settings").performClick(); step()
            shadowOf(app).nextStartedActivity
        }
        return ActivityScenario.launch<SettingsActivity>(settings).use {
            compose.onNodeWithText("ABOUT & LOGS").performSemanticsAction(SemanticsActions.OnClick); step()
            // The first match is taken because a label can appear more than once on the about
            // page.
            compose.onAllNodesWithText(label)[0].performSemanticsAction(SemanticsActions.OnClick); step()
            shadowOf(app).nextStartedActivity
        }
    }

    /**
     * Finds the single node whose text contains "Good " and returns its single text; this fails if
     * there is no such node, or if there are several nodes or texts.
     */
    private fun greeting() = compose.onNodeWithText("Good ", substring = true).fetchSemanticsNode()
        .config[SemanticsProperties.Text].single().text

    @Test fun aboutSetupGuideOpensTheWizard() {
        // The OPEN button on the about page is the setup guide's entry point.
        assertEquals(SetupActivity::class.java.name, aboutTap("OPEN").component?.className)
    }

    @Test fun aboutReportABugOpensTheReporterWithAScrubbedLog() {
        // The breadcrumb carries a street location. The saved report must show the redacted form
        // and no part of the street name.
        CrashReporter.breadcrumb("Nav", "Routing to 12 Elm Street")
        val reporter = aboutTap("REPORT")
        assertEquals(CrashReportActivity::class.java.name, reporter.component?.className)
        ActivityScenario.launch<CrashReportActivity>(reporter).use {
            // The reporter saves its file in the background. With the clock advancing on its own,
            // waitUntil keeps frames and coroutines moving for up to 15 s until a file appears.
            compose.mainClock.autoAdvance = true
            compose.waitUntil(15_000) { File(app.filesDir, "crash_reports").list()?.isNotEmpty() == true }
            // single() requires exactly one saved report.
            val text = File(app.filesDir, "crash_reports").listFiles()!!.single().readText()
            assertTrue(text.contains("Kind: BUG_REPORT") && text.contains("Routing to <REDACTED>") && "Elm" !in text)
        }
    }

    @Test fun dashGreetsByTheNameTypedInTheWizard() {
        OtaUpdater.baseUrl = "http://127.0.0.1:9" // nothing listens: the wizard's update check fails fast
        Dash.setWalked(app)
        // The time-of-day word depends on the clock, so the pattern accepts any of the three.
        val plain = "Good (morning|afternoon|evening)"
        val wizard = Intent(app, SetupActivity::class.java)
        launch().use {
            assertTrue(greeting(), greeting().matches(Regex(plain)))
            // The wizard opens on top while the MainActivity scenario stays open, so the dash's
            // greeting can be read again once the wizard closes.
            ActivityScenario.launch<SetupActivity>(wizard).use {
                // The field's hint text finds the empty name field.
                compose.onNodeWithText("Leave blank for just \"Good morning\"").performTextInput("Ada"); step()
            }
            // The extra step after the wizard closes lets the dash recompose from the saved name.
            step(); assertTrue(greeting(), greeting().matches(Regex("$plain, Ada")))
            // Clearing the field, found by the name it now shows, must bring back the plain
            // greeting.
            ActivityScenario.launch<SetupActivity>(wizard).use { compose.onNodeWithText("Ada").performTextClearance(); step() }
            step(); assertTrue(greeting(), greeting().matches(Regex(plain)))
        }
    }
}
