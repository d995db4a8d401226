/*
 * Tests phone mirroring. OpenAppAction sets the opt-in flag and starts MirrorGrant, and
 * MirrorGrant passes the consent result code and data on to MirrorService. In the second test,
 * MirrorTouch is registered through its static me. CarMirror turns surface touches, offset by the
 * surface's position, into one accessibility stroke on the phone screen. Through CarEmbed.mirror
 * on display 5 the app accepts only Back as a down/up pair, and the global back action runs on key
 * up.
 */
package com.lordavex.drive.launcher

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.SurfaceTexture
import android.view.MotionEvent
import android.view.Surface
import androidx.test.core.app.ApplicationProvider
import androidx.compose.runtime.mutableStateOf
import com.lordavex.drive.gate.AppCategory
import com.lordavex.drive.ui.OpenAppAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import android.view.KeyEvent
import android.accessibilityservice.AccessibilityService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CarMirrorTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()

    @Test fun openAsksConsentThenStartsTheCaptureService() {
        val optIn = mutableStateOf(false)
        // The action is created and then invoked at once; the empty second field is the activity
        // name.
        OpenAppAction(ctx, AppEntry("com.example.player", "", "Player", AppCategory.MEDIA), optIn)()
        assertTrue(optIn.value)
        val grant = shadowOf(ctx).nextStartedActivity
        assertEquals(MirrorGrant::class.java.name, grant.component?.className)

        // Building MirrorGrant from the started intent makes it ask for consent, which is read
        // next.
        val activity = Robolectric.buildActivity(MirrorGrant::class.java, grant).create().get()
        val ask = shadowOf(activity).nextStartedActivityForResult
        val data = Intent("consent")
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, data)
        val svc = shadowOf(ctx).nextStartedService
        assertEquals(MirrorService::class.java.name, svc.component?.className)
        // The service receives the same result code and data that came back from the consent
        // request.
        assertEquals(Activity.RESULT_OK, svc.getIntExtra("code", 0))
        assertEquals("consent", svc.getParcelableExtra<Intent>("data")?.action)
    }

    /**
     * Native graphics gives PathMeasure real geometry for the dispatched stroke.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun carTouchesBecomePhoneStrokes() {
        val touch = Robolectric.buildService(MirrorTouch::class.java).create().get()
        // CarMirror and CarEmbed reach the accessibility service through this static field.
        MirrorTouch.me = touch
        CarMirror.open(ctx, "com.example.player")
        CarMirror.surface(Surface(SurfaceTexture(0)), 800, 480)
        val dm = ctx.resources.displayMetrics
        // (500, 290) in a surface placed at (100, 50) is the middle of the phone screen.
        CarMirror.touch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500f, 290f, 0), 100, 50)
        // 1200-100=1100 lies past the 800-wide surface, so the point clamps to the phone's right
        // edge, widthPixels-1. The start point, (500-100, 290-50) = (400, 240), is the centre of
        // the 800x480 surface.
        CarMirror.touch(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1200f, 290f, 0), 100, 50)
        // The down and the up together produce exactly one gesture with a single stroke.
        val g = shadowOf(touch).gesturesDispatched.single().description().getStroke(0)
        // A 10 ms tap plays as 40 ms; points off the surface clamp to the phone's edge.
        assertEquals(40L, g.duration)
        val pm = android.graphics.PathMeasure(g.path, false)
        val start = FloatArray(2).also { pm.getPosTan(0f, it, null) }
        val end = FloatArray(2).also { pm.getPosTan(pm.length, it, null) }
        assertEquals(listOf(dm.widthPixels / 2f, dm.heightPixels / 2f), start.toList())
        assertEquals(listOf(dm.widthPixels - 1f, dm.heightPixels / 2f), end.toList())

        // On the cluster a mirrored app takes only Back, as a pair; the key-up goes back on the phone.
        CarEmbed.mirror(ctx, AppEntry("com.example.player", "", "Player", AppCategory.MEDIA), 5)
        // The Back key-down is consumed, but as the next check shows, no action runs yet.
        assertTrue(CarEmbed.key(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK), 5))
        // Any key other than Back is refused on the cluster.
        assertFalse(CarEmbed.key(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A), 5))
        assertTrue(shadowOf(touch).globalActionsPerformed.isEmpty())
        assertTrue(CarEmbed.key(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK), 5))
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(touch).globalActionsPerformed)
    }
}
