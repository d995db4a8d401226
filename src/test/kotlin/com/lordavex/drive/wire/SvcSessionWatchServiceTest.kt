/*
 * Marks a session live, starts AaSessionWatchService and polls its notification until the text
 * shows the PASSIVE status with car=2. The session is ended in finally so CarLink's shared count
 * does not carry into other tests.
 */
package com.lordavex.drive.wire

import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SvcSessionWatchServiceTest {
    @Test fun notificationReportsTheLinkState() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        CarLink.sessionLive(true)
        try {
            AaSessionWatchService.start(app)
            val ctl = Robolectric.buildService(AaSessionWatchService::class.java, shadowOf(app).nextStartedService).create()
            val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
            // Empty until the notification exists, so the loop keeps polling instead of throwing.
            fun text() = nm.getNotification(AaSessionWatchService.NOTIF_ID)?.extras?.getString("android.text") ?: ""
            val deadline = System.currentTimeMillis() + 15_000
            while (System.currentTimeMillis() < deadline && !text().startsWith("PASSIVE")) Thread.sleep(50)
            // car=2 matches CarLink's link type while one of the app's sessions is live.
            assertTrue(text(), text().startsWith("PASSIVE ") && text().endsWith("gh=true · car=2 · acc=false"))
            ctl.destroy()
        } finally {
            CarLink.sessionLive(false)
        }
    }
}
