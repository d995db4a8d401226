/*
 * Starts CarConnectionService the way AmniDriveApp asked for it and sends power broadcasts to
 * check the charger trigger. With power start on, a connect opens MainActivity's nav intent once,
 * and a reconnect two minutes later opens nothing. With it off, neither an activity nor a
 * full-screen notification appears.
 */
package com.lordavex.drive.auto

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.lordavex.drive.AmniDriveApp
import com.lordavex.drive.MainActivity
import com.lordavex.drive.config.DriveConfig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = AmniDriveApp::class)
class CarConnectionServiceTest {
    private val app: AmniDriveApp = ApplicationProvider.getApplicationContext()

    // Starts the service AmniDriveApp asked for and waits until it has read the stored settings.
    private fun startWith(power: Boolean): CarConnectionService {
        // Car mode is off in both tests, so only the power switch decides.
        runBlocking { app.configStore.setAutoPower(power); app.configStore.setAutoCarMode(false) }
        ShadowSettings.setCanDrawOverlays(true)
        // Takes the app's started-service intents in order until one names this service; first
        // throws if the app started none.
        val asked = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == CarConnectionService::class.java.name }
        val svc = Robolectric.buildService(CarConnectionService::class.java, asked).create().startCommand(0, 1).get()
        // The service's config is private and may arrive after startCommand returns, so the loop
        // polls the field until both stored values show, failing after 15 seconds.
        val f = CarConnectionService::class.java.getDeclaredField("cfg").apply { isAccessible = true }
        val end = System.currentTimeMillis() + 15_000
        while ((f.get(svc) as DriveConfig).autoStartOnPower != power || (f.get(svc) as DriveConfig).autoEnterCarMode) {
            assertTrue(System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
        return svc
    }

    private fun power(on: Boolean) {
        app.sendBroadcast(Intent(if (on) Intent.ACTION_POWER_CONNECTED else Intent.ACTION_POWER_DISCONNECTED))
        // Idling the main looper delivers the broadcast before the test looks for a launch.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun chargerOpensDriveModeOnceInsideTheCooldown() {
        startWith(power = true)
        // Drops activities started while the service came up, so only the charger's launch is
        // seen.
        shadowOf(app).clearNextStartedActivities()
        power(true)
        val open = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity.openNavIntent(app).component, open.component)
        assertEquals(MainActivity.openNavIntent(app).action, open.action)
        power(false)
        // Two minutes of system clock is still inside the cooldown, so the reconnect is ignored.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2))
        power(true)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test fun chargerDoesNothingWhenPowerStartIsOff() {
        startWith(power = false)
        shadowOf(app).clearNextStartedActivities()
        power(true)
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.none { it.fullScreenIntent != null })
    }
}
