package com.lordavex.drive.aa

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent

import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions
import androidx.car.app.AppManager
import androidx.car.app.CarContext
import androidx.car.app.SurfaceCallback
import androidx.car.app.SurfaceContainer
import androidx.compose.runtime.CompositionLocalProvider
import androidx.core.app.ActivityOptionsCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import com.lordavex.drive.AmniDriveApp
import com.lordavex.drive.DriveController
import com.lordavex.drive.display.RearPresentation

/**
 * Draws the Ride dashboard on the car's map surface. The host hands over a Surface through the
 * SurfaceCallback; a private VirtualDisplay renders onto it and a presentation on that display
 * hosts [RideDashboard], whose launches go to the same display. A new surface replaces the old
 * display; the surface's loss or the session's end releases it. The host's taps and scrolls on the
 * surface, which reach the app only through the same callback, go to the dashboard as touches.
 */
object AaSurfaceRenderer {
    private const val TAG = "Amni.AaSurface"

    private var display: VirtualDisplay? = null
    private var presentation: RearPresentation? = null
    private var width = 0
    private var height = 0

    /** Takes the car's surface for the session that owns [lifecycle] until that session ends. */
    fun attach(carContext: CarContext, lifecycle: Lifecycle) {
        val callback = object : SurfaceCallback {
            override fun onSurfaceAvailable(container: SurfaceContainer) = show(carContext, container)
            override fun onSurfaceDestroyed(container: SurfaceContainer) = release()
            override fun onClick(x: Float, y: Float) = tap(x, y)
            override fun onScroll(distanceX: Float, distanceY: Float) = drag(distanceX, distanceY)
        }
        carContext.getCarService(AppManager::class.java).setSurfaceCallback(callback)
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) = release()
        })
    }

    private fun show(carContext: CarContext, container: SurfaceContainer) {
        release()
        val surface = container.surface ?: return
        val app = carContext.applicationContext as? AmniDriveApp ?: return
        if (container.width <= 0 || container.height <= 0) return
        val vd = (carContext.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).createVirtualDisplay(
            "AmniDriveAa", container.width, container.height, container.dpi, surface, 0,
        ) ?: return
        display = vd
        width = container.width; height = container.height
        val controller = DriveController(app, app.configStore)
        val displayId = vd.display.displayId
        val results = CarResults(carContext)
        presentation = RearPresentation(carContext, vd.display) {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides results) {
                RideDashboard(app, controller, surfaceDisplayId = displayId)
            }
        }.also { it.show() }
        Log.i(TAG, "dashboard on surface ${container.width}x${container.height}@${container.dpi}dpi, display $displayId")
    }

    /** A tap at ([x], [y]) of the surface: a finger down and up at that point of the presentation's window. */
    private fun tap(x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        touch(t, MotionEvent.ACTION_DOWN, x, y)
        touch(t, MotionEvent.ACTION_UP, x, y)
    }

    /**
     * A scroll of ([dx], [dy]) as the host gives it (the previous position minus the new one, as
     * GestureDetector's): a finger down at the middle of the surface, moved by (-dx, -dy) in one
     * step, and cancelled there, as a scroll is never a tap: a lift would click what lies under the
     * middle (the media box on HOME). The map card's drag moves the map on the move event itself,
     * by the part of that move beyond its touch slop.
     */
    private fun drag(dx: Float, dy: Float) {
        val t = SystemClock.uptimeMillis()
        val x = width / 2f; val y = height / 2f
        touch(t, MotionEvent.ACTION_DOWN, x, y)
        touch(t, MotionEvent.ACTION_MOVE, x - dx, y - dy)
        touch(t, MotionEvent.ACTION_CANCEL, x - dx, y - dy)
    }

    /** One touch event of the gesture that went down at [down] into the presentation's window. */
    private fun touch(down: Long, action: Int, x: Float, y: Float) {
        val p = presentation ?: return
        val e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0)
        try { p.dispatchTouchEvent(e) } finally { e.recycle() }
    }

    /**
     * The surface has no activity: the dashboard's permission requests (the microphone for voice)
     * go to the car host, which asks on the phone; any other request comes back cancelled.
     */
    private class CarResults(private val carContext: CarContext) : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(
                requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?,
            ) {
                val asked = contract.createIntent(carContext, input).getStringArrayExtra(RequestMultiplePermissions.EXTRA_PERMISSIONS)
                if (asked == null) { dispatchResult(requestCode, Activity.RESULT_CANCELED, null); return }
                carContext.requestPermissions(asked.toList()) { granted, _ ->
                    val codes = IntArray(asked.size) {
                        if (asked[it] in granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                    }
                    dispatchResult(requestCode, Activity.RESULT_OK, Intent()
                        .putExtra(RequestMultiplePermissions.EXTRA_PERMISSIONS, asked)
                        .putExtra(RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS, codes))
                }
            }
        }
    }

    private fun release() {
        runCatching { presentation?.dismiss() }
        presentation = null
        display?.release()
        display = null
    }
}
