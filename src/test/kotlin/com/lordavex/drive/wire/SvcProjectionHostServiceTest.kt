/*
 * Runs ProjectionHostService through its start and stop intents. Starting creates a running engine
 * exposed as active and posts a notification whose text begins FULL UI projecting. A later
 * ACTION_STOP intent stops the engine, clears active and has the service stop itself.
 */
package com.lordavex.drive.wire

import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SvcProjectionHostServiceTest {
    @Test fun startRunsTheEngineAndStopEndsIt() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        ProjectionHostService.start(app)
        val startIntent = shadowOf(app).nextStartedService
        val ctl = Robolectric.buildService(ProjectionHostService::class.java, startIntent).create().startCommand(0, 1)
        val eng = ProjectionHostService.active!!
        assertTrue(eng.isRunning)
        val nm = app.getSystemService(NotificationManager::class.java)
        // "android.text" is the notification's EXTRA_TEXT key.
        val text = shadowOf(nm).getNotification(ProjectionHostService.NOTIF_ID).extras.getString("android.text")
        assertTrue(text, text!!.startsWith("FULL UI projecting"))

        ProjectionHostService.stop(app)
        val stopIntent = shadowOf(app).nextStartedService
        assertEquals(ProjectionHostService.ACTION_STOP, stopIntent.action)
        // Delivered with start id 2 to the same controller, as a second command to the running
        // service would be.
        ctl.withIntent(stopIntent).startCommand(0, 2)
        assertFalse(eng.isRunning)
        assertEquals(null, ProjectionHostService.active)
        assertTrue(shadowOf(ctl.get()).isStoppedBySelf)
    }
}
