/*
 * Accessibility service that publishes itself in me while bound, so CarMirror can replay car
 * strokes as phone gestures and send BACK. It ignores all accessibility events.
 */
package com.lordavex.drive.launcher

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.Intent
import android.graphics.Path
import android.view.accessibility.AccessibilityEvent

/** Injects the car's taps / swipes back into the mirrored phone app via
 *  an AccessibilityService gesture. The user enables it in
 *  Settings ▸ Accessibility. */
class MirrorTouch : AccessibilityService() {
    /**
     * Set on connect and cleared on unbind. CarMirror treats null as touch relay being off.
     */
    companion object { @Volatile var me: MirrorTouch? = null }
    override fun onServiceConnected() { me = this }
    override fun onUnbind(i: Intent?): Boolean { me = null; return super.onUnbind(i) }
    override fun onAccessibilityEvent(e: AccessibilityEvent?) {}
    override fun onInterrupt() {}

    /** One-finger stroke through [pts], lasting [ms] milliseconds. */
    fun stroke(pts: List<FloatArray>, ms: Long) {
        // Needs at least one point, and touch always passes DOWN and UP. The path joins the points
        // with straight lines and plays as one stroke from time 0 with no result callback.
        val p = Path().apply { moveTo(pts[0][0], pts[0][1]); pts.drop(1).forEach { lineTo(it[0], it[1]) } }
        dispatchGesture(
            GestureDescription.Builder()
                .addStroke(GestureDescription.StrokeDescription(p, 0, ms)).build(),
            null, null)
    }
}
