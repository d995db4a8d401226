/*
 * Checks that CarLink counts the app's own live sessions. After two starts the link type is 2 and
 * it is connected and projecting. It stays projecting while one session remains, and only the last
 * end returns it to 0.
 */
package com.lordavex.drive.wire

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SvcCarLinkTest {
    @Test fun ownSessionsMakeTheLinkAndroidAutoUntilTheLastEnds() {
        CarLink.start(ApplicationProvider.getApplicationContext())
        // Runs anything start posted to the main looper before the first reading.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, CarLink.type.value)
        assertFalse(CarLink.connected)
        CarLink.sessionLive(true); CarLink.sessionLive(true)
        assertEquals(2, CarLink.type.value)
        assertTrue(CarLink.connected && CarLink.projecting)
        CarLink.sessionLive(false)
        assertTrue(CarLink.projecting)
        CarLink.sessionLive(false)
        assertEquals(0, CarLink.type.value)
        assertFalse(CarLink.projecting)
    }
}
