// Waits for AmniDriveApp (and, for HeliumSettings, ui.SetupActivity, LinkActivity, wire.MeshDevBridgeService)
// to join the build; then it moves to src/test/kotlin/com/lordavex/drive/ui/settings/ and the @Config line goes once the manifest names
// AmniDriveApp. Seen to pass on 2026-12-16 with those stood in locally.
package com.lordavex.drive.ui.settings

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lordavex.drive.AmniDriveApp
import com.lordavex.drive.ui.SettingsActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** SettingsActivity opened as HeliumSettings.classic opens it: a named page, changed there. */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(application = AmniDriveApp::class)
class SettingsActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun namedTabOpensItsPane() {
        val app = ApplicationProvider.getApplicationContext<AmniDriveApp>()
        val i = Intent(app, SettingsActivity::class.java).putExtra(SettingsActivity.EXTRA_TAB, "AUTO")
        ActivityScenario.launch<SettingsActivity>(i).use {
            compose.onNodeWithText("Start on power").performScrollTo().performClick()
            val end = System.currentTimeMillis() + 15_000
            while (System.currentTimeMillis() < end && !runBlocking { app.configStore.config.first().autoStartOnPower }) {
                compose.waitForIdle(); Thread.sleep(20)
            }
            assertTrue(runBlocking { app.configStore.config.first().autoStartOnPower })
        }
    }
}
