/*
 * Opens SettingsScreen on one page at a time, themed from ThemeStore, taps one control by its
 * label and checks where the change lands. Depending on the page, that is ConfigStore or
 * ThemeStore flows, the map studio's preferences and state, OtaUpdater, or the intent the page
 * starts. Store writes are awaited by polling, and started activities are read from the
 * application's Robolectric shadow. Tests that set OtaUpdater's state first wait for the startup
 * check, so that check cannot overwrite the state afterwards.
 */
package com.lordavex.drive.ui.settings

import android.app.Application
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.lordavex.drive.config.ConfigStore
import com.lordavex.drive.mainThreadComposeRule
import com.lordavex.drive.ui.AmniDriveTheme
import com.lordavex.drive.ui.AmniMapStudio
import com.lordavex.drive.ui.SettingsPage
import com.lordavex.drive.ui.SettingsScreen
import com.lordavex.drive.ui.ThemeStore
import com.lordavex.drive.ui.UiTheme
import com.lordavex.drive.ui.WebLoginActivity
import com.lordavex.drive.ui.rememberPalette
import com.lordavex.drive.update.OtaUpdater
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Each settings page opened as SettingsActivity opens it (a named tab), one setting changed there. */
@RunWith(RobolectricTestRunner::class)
class SettingsPagesTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The screen is given these same store instances, so reads here see what it wrote.
     */
    private val config = ConfigStore(ctx)
    private val themes = ThemeStore(ctx)

    /**
     * explicit goes to SettingsScreen unchanged. With false, the advanced pages stay hidden until
     * ADVANCED is tapped, as the last test shows.
     */
    private fun open(page: SettingsPage, explicit: Boolean = true) = compose.setContent {
        // Until ThemeStore emits, the screen is drawn with a default UiTheme.
        val theme by themes.theme.collectAsState(initial = UiTheme())
        AmniDriveTheme(palette = rememberPalette(theme)) {
            SettingsScreen(config, themes, theme, page, explicit, onBack = {})
        }
    }

    private fun tap(text: String) {
        // Scrolls the control into view before clicking it, then lets the composition settle.
        compose.onNodeWithText(text).performScrollTo().performClick()
        compose.waitForIdle()
    }

    /** Store writes finish on other threads: wait (idling the main looper) until [cond] holds. */
    private fun eventually(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        // The condition is checked before each wait, so a condition that already holds returns at
        // once. The final assert reports a timeout.
        while (!cond() && System.currentTimeMillis() < end) { compose.waitForIdle(); Thread.sleep(20) }
        assertTrue(cond())
    }

    /**
     * The app's start (AmniDriveApp.onCreate) runs the due update check on the IO dispatcher, and its result replaces
     * OtaUpdater's state: wait for that result before a test sets the state, or it can land after and undo it.
     */
    private fun startCheckDone() = eventually {
        // last_check_ms stays 0 until a check has been stored. The startup check counts as done
        // once the in-memory lastCheckedMs equals the stored time.
        val last = ctx.getSharedPreferences("amni_ota", Context.MODE_PRIVATE).getLong("last_check_ms", 0L)
        last != 0L && OtaUpdater.state.value.lastCheckedMs == last
    }

    /**
     * Takes the next activity intent the application started; this fails on use when nothing was
     * started.
     */
    private fun started(): Intent = shadowOf(ctx as Application).nextStartedActivity

    @Test
    fun looksPageSavesDockAndTileSize() {
        open(SettingsPage.LOOKS)
        tap("RIGHT RAIL")
        tap("BIG")
        // RIGHT RAIL is stored as dockPosition 2, and BIG as tileScale 2.
        eventually { runBlocking { themes.theme.first().let { it.dockPosition == 2 && it.tileScale == 2 } } }
    }

    @Test
    fun amniMapPageSavesThemeAndFlag() {
        open(SettingsPage.AMNI_MAP)
        tap("ALWAYS DARK")
        tap("Avoid tolls")
        // Both the studio preferences and AmniMapStudio.prefs are checked without waiting, so the
        // page's writes are done by the time the tap returns.
        val p = ctx.getSharedPreferences("amni_map_studio", Context.MODE_PRIVATE)
        assertEquals("dark", p.getString("themeMode", null))
        assertTrue(p.getBoolean("avoidTolls", false))
        assertEquals("dark", AmniMapStudio.prefs.value.themeMode)
    }

    @Test
    fun updatesPageTurnsAutoCheckOff() {
        startCheckDone()
        // Auto-check starts on in memory, so one tap of the switch turns it off.
        OtaUpdater._state.value = OtaUpdater.OtaState(autoCheckEnabled = true)
        open(SettingsPage.UPDATES)
        tap("Check for updates automatically")
        assertFalse(OtaUpdater.isAutoCheckEnabled(ctx))
    }

    @Test
    fun navPageTurnsVoiceGuidanceOff() {
        open(SettingsPage.NAV)
        tap("Voice guidance")
        // Voice guidance is expected on at first, so one tap turns voiceNav off.
        eventually { runBlocking { !config.config.first().voiceNav } }
    }

    @Test
    fun autoPageTurnsStartOnPowerOn() {
        open(SettingsPage.AUTO)
        tap("Start on power")
        eventually { runBlocking { config.config.first().autoStartOnPower } }
    }

    @Test
    fun wirePageSavesPathModeAndSignsInInTheApp() {
        open(SettingsPage.WIRE)
        tap("OWN (B)")
        // OWN (B) is stored as aaPathMode "own".
        eventually { runBlocking { config.config.first().aaPathMode == "own" } }
        // A web sign-in opens in the app's own window, whose cookies the car's web panels share.
        tap("Spotify Web")
        assertEquals(WebLoginActivity::class.java.name, started().component?.className)
    }

    @Test
    fun carPageOpensAndroidAutoSettings() {
        open(SettingsPage.CAR)
        tap("OPEN")
        // The car page's OPEN starts an activity by intent action, not by class.
        assertEquals("com.google.android.projection.gearhead.SETTINGS", started().action)
    }

    @Test
    fun linkPageOpensAmniLink() {
        open(SettingsPage.LINK)
        tap("OPEN")
        // The link page's OPEN names its activity by class name.
        assertEquals("com.lordavex.drive.LinkActivity", started().component?.className)
    }

    @Test
    fun aboutPageOpensHomeSettings() {
        open(SettingsPage.ABOUT)
        tap("SET")
        // SET opens the system screen for choosing the home app.
        assertEquals(Settings.ACTION_HOME_SETTINGS, started().action)
    }

    @Test
    fun advancedShowsMorePagesAndUpdatesShowBadge() {
        startCheckDone()
        // One self update makes the updates page's label carry the count (1).
        OtaUpdater._state.value = OtaUpdater.OtaState(selfUpdateAvailable = true)
        // Opened on the looks page with explicit false, where the advanced pages start hidden.
        open(SettingsPage.LOOKS, explicit = false)
        compose.onNodeWithText("OTA & AMNI APPS (1)").assertExists()
        compose.onNodeWithText("AMNI WIRE").assertDoesNotExist()
        tap("ADVANCED")
        compose.onNodeWithText("AMNI WIRE").assertExists()
        tap("HIDE ADVANCED")
        compose.onNodeWithText("AMNI WIRE").assertDoesNotExist()
    }
}
