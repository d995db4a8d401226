package com.lordavex.drive

import android.app.Application
import android.content.Context
import android.content.Intent
import android.view.WindowManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lordavex.drive.ui.Dash
import com.lordavex.drive.ui.SettingsActivity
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

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: AmniDriveApp = ApplicationProvider.getApplicationContext()

    // The app's own pollers (location, accessory probe, drive state) keep the main looper busy,
    // so the tests step the compose clock by hand.
    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)): ActivityScenario<MainActivity> {
        compose.mainClock.autoAdvance = false
        return ActivityScenario.launch<MainActivity>(intent).also { step() }
    }

    private fun step() = compose.mainClock.advanceTimeBy(500)

    @Test fun appCreatesItsStoresInTheMainProcessAndSkipsInTheCrashProcess() {
        // Robolectric created the manifest's Application in the main process.
        app.configStore; app.themeStore; app.tracker
        ShadowApplication.setProcessName("${app.packageName}:crash")
        val crash = AmniDriveApp()
        Application::class.java.getDeclaredMethod("attach", Context::class.java)
            .apply { isAccessible = true }.invoke(crash, app.baseContext)
        crash.onCreate()
        assertFalse(runCatching { crash.configStore }.isSuccess)
    }

    @Test fun walkthroughShowsOnFirstStartAndDoneOpensTheDash() {
        launch().use {
            compose.onNodeWithText("Set up AmniDrive").assertExists()
            compose.onNodeWithText("Done").performScrollTo().performClick()
            step()
            compose.onNodeWithText("Apps").assertExists()
            assertTrue(Dash.walked(app))
        }
        // Walked: the next start goes straight to the dash.
        launch().use { compose.onNodeWithText("Apps").assertExists() }
    }

    @Test fun dashAppsButtonOpensTheAppsSurface() {
        Dash.setWalked(app)
        launch().use { s ->
            compose.onNodeWithText("Apps").performClick()
            step()
            compose.onNodeWithText("Setup").assertDoesNotExist()
            // Back is taken by the apps surface's handler while it shows.
            s.onActivity { assertTrue(it.onBackPressedDispatcher.hasEnabledCallbacks()) }
        }
    }

    @Test fun intentExtrasReachTheirTargets() {
        Dash.setWalked(app)
        launch(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_OTA, true)).use {
            val next = shadowOf(app).nextStartedActivity
            assertEquals(SettingsActivity::class.java.name, next.component?.className)
            assertEquals("UPDATES", next.getStringExtra("amni_settings_tab"))
        }
        launch(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_WALKTHROUGH, true)).use {
            compose.onNodeWithText("Set up AmniDrive").assertExists()
        }
        launch(MainActivity.ownStackIntent(app)).use { s ->
            s.onActivity { a ->
                assertTrue(a.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
            }
            val started = generateSequence { shadowOf(app).nextStartedService }.map { it.component?.className }.toList()
            assertTrue(started.toString(), ProjectionHostService::class.java.name in started)
        }
    }
}
