/*
 * Runs the setup wizard activity from its first step to finish. It checks that the display scale
 * chip and the mirror-policy chips are written to ThemeStore, that finishing marks onboarding
 * complete in ConfigStore and closes the activity. Stored values are read with runBlocking on each
 * store's first emission, polled inside waitUntil because the writes land later than the click.
 * The update server URL points at a closed local port both at construction and before each test,
 * so the wizard's update check fails at once instead of reaching a network.
 */
package com.lordavex.drive.ui.onboard

import android.content.Context
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.lordavex.drive.config.ConfigStore
import com.lordavex.drive.mainThreadComposeRule
import com.lordavex.drive.ui.SetupActivity
import com.lordavex.drive.ui.ThemeStore
import com.lordavex.drive.update.OtaUpdater
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SetupWizardTest {
    init { OtaUpdater.baseUrl = "http://127.0.0.1:9" } // nothing listens: the first update check fails fast

    /**
     * The rule launches SetupActivity itself, so the test begins on the wizard's first step.
     */
    @get:Rule val compose = mainThreadComposeRule(SetupActivity::class.java)
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    /**
     * OtaUpdater.baseUrl is a shared property, so it is set again right before each test.
     */
    @Before fun closedPort() { OtaUpdater.baseUrl = "http://127.0.0.1:9" }

    @Test
    fun stepThroughChangeScaleAndFinish() {
        compose.onNodeWithText("1 · DISPLAY, THEME & UI SCALE").assertExists()
        // Scrolled into view first, because the wizard scrolls and the chip may be off screen.
        compose.onNodeWithText("115%").performScrollTo().performClick()
        // 115% is stored as the float 1.15f; the poll reads a fresh store each time.
        compose.waitUntil(15_000) { runBlocking { ThemeStore(ctx).theme.first().carUiScale } == 1.15f }
        // The titles of steps two to five, in the order NEXT STEP reveals them.
        listOf("2 · INSTALL AMNI-MAP 3D", "3 · PERMISSIONS & USB CLAIM", "4 · SIGN-IN CARRY-OVER & CAR AUDIO",
            "5 · PLUG IN OR CONNECT WIRELESS").forEach { title ->
            compose.onNodeWithText("NEXT STEP →").performScrollTo().performClick()
            compose.onNodeWithText(title).assertExists()
        }
        // The mirror policy reads back the flag its chips write.
        compose.onNodeWithText("Mirror ready").performScrollTo().performClick()
        // "Mirror ready" writes trackCar as false.
        compose.waitUntil(15_000) { runBlocking { ThemeStore(ctx).theme.first().cards["trackCar"] } == false }
        compose.onNodeWithText("AA MIRROR LIVE").performScrollTo().performClick()
        // "AA MIRROR LIVE" writes it back as true.
        compose.waitUntil(15_000) { runBlocking { ThemeStore(ctx).theme.first().cards["trackCar"] } == true }
        compose.onNodeWithText("AA OFF").assertExists()
        compose.onNodeWithText("LAUNCH AMNI-DRIVE ✓").performScrollTo().performClick()
        // The launch button must mark onboarding complete in the config store before the activity
        // is checked.
        compose.waitUntil(15_000) { runBlocking { ConfigStore(ctx).config.first().onboardingCompleted } }
        // After finishing, the wizard closes its activity.
        assertTrue(compose.activity.isFinishing)
        // The choice outlives the wizard: a fresh store reads it back.
        assertEquals(1.15f, runBlocking { ThemeStore(ctx).theme.first().carUiScale })
    }
}
