package com.lordavex.drive.helium

import android.app.Application
import android.content.Context
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.lordavex.drive.AmniDriveApp
import com.lordavex.drive.ui.SettingsActivity
import com.lordavex.drive.ui.WebLoginActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The helium menu as the car view uses it: tabsText, onShow, build, tap on a row. */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(application = AmniDriveApp::class)
class HeliumSettingsTest {
    private val app = ApplicationProvider.getApplicationContext<Context>() as AmniDriveApp

    /** Row index of the first line starting with [kind] and [title]. */
    private fun row(text: String, kind: String, title: String) =
        text.lines().indexOfFirst { it.startsWith("$kind\t$title") }.also { assertTrue("$kind $title", it >= 0) }

    @Test
    fun rowsBuildAsKindAndTabSeparatedFieldsAndTapsAct() = runBlocking {
        assertEquals(9, HeliumSettings.tabsText().lines().size)
        // Every tab builds; each line is a kind letter and tab-separated fields.
        for (tab in 0..8) {
            HeliumSettings.onShow(app, tab)
            HeliumSettings.build(app, tab).trimEnd('\n').lines().forEach {
                assertTrue("tab $tab: $it", it.matches(Regex("[HNIBTC](\t[^\t]*)+")))
            }
        }
        HeliumSettings.onShow(app, 3)
        val nav = HeliumSettings.build(app, 3)
        // Header, toggles with title, detail and 1/0, then a note; no field holds a tab or newline.
        assertTrue(nav.startsWith("H\tNAVIGATION\n"))
        assertTrue(nav.lines().any { it.matches(Regex("T\tVoice guidance\t[^\t]+\t1")) })
        HeliumSettings.tap(row(nav, "T", "Voice guidance") * 64)
        assertEquals(false, app.configStore.config.first().voiceNav)

        // A choice row: options joined with '|', tap = row * 64 + option.
        val looks = HeliumSettings.build(app, HeliumSettings.LOOKS_TAB)
        val dock = row(looks, "C", "Dock")
        assertTrue(looks.lines()[dock].endsWith("\tLEFT RAIL|BOTTOM DOCK|RIGHT RAIL\t0"))
        HeliumSettings.tap(dock * 64 + 2)
        assertEquals(2, app.themeStore.theme.first().dockPosition)
    }

    @Test
    fun wireImportAndSignInOpenTheirWindows() = runBlocking {
        val wire = HeliumSettings.build(app, 5)
        HeliumSettings.tap(row(wire, "B", "Import certificate file") * 64)
        val started = shadowOf(app as Application).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, started.component?.className)
        assertEquals("WIRE", started.getStringExtra(SettingsActivity.EXTRA_TAB))
        // Web sign-ins open in the app's own window, on the car panels' cookie store.
        HeliumSettings.tap(row(wire, "C", "Sign in to") * 64 + 2)
        assertEquals(WebLoginActivity::class.java.name, shadowOf(app as Application).nextStartedActivity.component?.className)
        val about = HeliumSettings.build(app, 8)
        HeliumSettings.tap(row(about, "B", "Set as default launcher") * 64)
        assertTrue(shadowOf(app as Application).nextStartedActivity.action in
            setOf(Settings.ACTION_HOME_SETTINGS, "android.app.role.action.REQUEST_ROLE"))
    }
}
