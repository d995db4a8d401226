/*
 * Checks that DisplayRouter finds an added display as the rear one and gives display 0 the
 * PRIMARY_DRIVER role. It also checks that a RearPresentation shown on that display composes its
 * content and follows the dialog's lifecycle.
 */
package com.lordavex.drive.display

import android.content.Context
import android.hardware.display.DisplayManager
import androidx.compose.material3.Text
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class DisplayRouterTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun rearDisplayIsFoundAndPresentationShowsOnIt() {
        assertNull(DisplayRouter(ctx).rearDisplayId())
        val id = ShadowDisplayManager.addDisplay("w800dp-h480dp")
        // A new router after the display is added; the first one was built with only display 0.
        val router = DisplayRouter(ctx)
        assertEquals(id, router.rearDisplayId())
        assertEquals(DisplayRole.PRIMARY_DRIVER, router.displays().first { it.displayId == 0 }.role)

        val display = (ctx.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).getDisplay(id)
        var composed = false
        val p = RearPresentation(ctx, display) { composed = true; Text("rear") }
        p.show()
        // Idling lets the shown dialog compose before its state is checked.
        ShadowLooper.idleMainLooper()
        assertTrue(p.isShowing)
        assertEquals(Lifecycle.State.RESUMED, p.lifecycle.currentState)
        assertTrue(composed)
        p.dismiss()
        // Dismissing alone moves the lifecycle to DESTROYED.
        assertEquals(Lifecycle.State.DESTROYED, p.lifecycle.currentState)
    }
}
