/*
 * Follows the audio-capture consent path: arming AaAudioStreamer opens AudioCaptureGrantActivity,
 * which asks for a result. The test feeds that result back and checks that approval starts
 * AudioCaptureService with the code and token intent, while refusal starts nothing. Either way the
 * activity must finish.
 */
package com.lordavex.drive.wire

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SvcAudioCaptureGrantTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun consent(result: Int): Activity {
        AaAudioStreamer.setArmed(app, true)
        val launch = shadowOf(app).nextStartedActivity
        val act = Robolectric.buildActivity(AudioCaptureGrantActivity::class.java, launch).setup().get()
        val ask = shadowOf(act).nextStartedActivityForResult
        // The returned Intent's action marks it, so the service's data extra can be matched to it.
        shadowOf(act).receiveResult(ask.intent, result, Intent("token"))
        assertTrue(act.isFinishing)
        return act
    }

    @Test fun consentHandsTheTokenToTheCaptureService() {
        consent(Activity.RESULT_OK)
        val svc = shadowOf(app).nextStartedService
        assertEquals(AudioCaptureService::class.java.name, svc.component!!.className)
        assertEquals(Activity.RESULT_OK, svc.getIntExtra(AudioCaptureService.EXTRA_CODE, 0))
        @Suppress("DEPRECATION")
        assertEquals("token", svc.getParcelableExtra<Intent>(AudioCaptureService.EXTRA_DATA)!!.action)
    }

    @Test fun refusalStartsNothing() {
        consent(Activity.RESULT_CANCELED)
        // nextStartedService is null when nothing was started since the last poll.
        assertNull(shadowOf(app).nextStartedService)
    }
}
