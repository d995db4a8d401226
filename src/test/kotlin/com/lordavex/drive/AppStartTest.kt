package com.lordavex.drive

import android.app.Application
import android.content.Context
import android.content.Intent
import android.view.WindowManager
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lordavex.drive.diag.CrashReporter
import com.lordavex.drive.ui.Dash
import com.lordavex.drive.ui.SettingsActivity
import com.lordavex.drive.wire.ProjectionHostService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app: AmniDriveApp = ApplicationProvider.getApplicationContext()

    @Test fun appCreatesItsStoresInTheMainProcessAndSkipsInTheCrashProcess() {
        // Robolectric created the manifest's Application in the main process.
        app.configStore; app.themeStore; app.tracker
        // Its uncaught exceptions go to CrashReporter.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler()!!.javaClass.name.startsWith(CrashReporter::class.java.name))
        ShadowApplication.setProcessName("${app.packageName}:crash")
        val crash = AmniDriveApp()
        Application::class.java.getDeclaredMethod("attach", Context::class.java)
            .apply { isAccessible = true }.invoke(crash, app.baseContext)
        crash.onCreate()
        assertFalse(runCatching { crash.configStore }.isSuccess)
    }

    @Test fun intentExtrasReachTheirTargets() {
        Dash.setWalked(app)
        ActivityScenario.launch<MainActivity>(
            Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_OTA, true)).use {
            val next = shadowOf(app).nextStartedActivity
            assertEquals(SettingsActivity::class.java.name, next.component?.className)
            assertEquals("UPDATES", next.getStringExtra("amni_settings_tab"))
        }
        ActivityScenario.launch<MainActivity>(MainActivity.ownStackIntent(app)).use { s ->
            s.onActivity { a ->
                assertTrue(a.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
            }
            val started = generateSequence { shadowOf(app).nextStartedService }.map { it.component?.className }.toList()
            assertTrue(started.toString(), ProjectionHostService::class.java.name in started)
        }
    }
}
