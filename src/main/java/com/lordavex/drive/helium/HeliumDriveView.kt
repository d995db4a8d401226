package com.lordavex.drive.helium

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.ComposeView
import com.lordavex.drive.AmniDriveApp
import com.lordavex.drive.DriveController
import com.lordavex.drive.gate.DriveState
import com.lordavex.drive.launcher.AppEntry
import com.lordavex.drive.ui.AppDrawer
import com.lordavex.drive.ui.ProvideDashLook
import com.lordavex.drive.ui.UiTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.nio.ByteBuffer

/**
 * The apps surface. Hosts helium's root UI through HeliumCore's ui* bridge when the native
 * library is present; otherwise (HeliumCore.available false) it runs its own fallback: the
 * apps the controller lists, in the app drawer, launched through the controller's gate.
 */
class HeliumDriveView(
    context: Context,
    private val controller: DriveController,
    private val forceTutorial: Boolean,
) : FrameLayout(context) {

    private val apps = mutableStateOf<List<AppEntry>>(emptyList())
    private var scope: CoroutineScope? = null

    fun startHost() {
        if (scope != null) return
        scope = MainScope()
        val app = context.applicationContext as AmniDriveApp
        if (HeliumCore.available &&
            HeliumCore.uiInit(context, 0, 0, 0, onboarded = !forceTutorial) != 0) {
            addView(NativeRootView(context))
        } else {
            addView(ComposeView(context).apply {
                setContent {
                    ProvideDashLook {
                        val theme by app.themeStore.theme.collectAsState(initial = UiTheme())
                        val cfg by controller.config.collectAsState(initial = null)
                        val state by controller.driveState.collectAsState(initial = DriveState.UNKNOWN)
                        val passenger by controller.passengerConfirmed.collectAsState()
                        val list by apps
                        val ui = rememberCoroutineScope()
                        cfg?.let { c ->
                            AppDrawer(
                                apps = list, cfg = c, state = state, passenger = passenger,
                                tileScale = theme.tileScale, appShape = theme.appShape,
                                activeLayout = theme.tileLayout,
                                onSetAppShape = { ui.launch { app.themeStore.setAppShape(it) } },
                                onLaunch = { controller.onLaunch(it, c, state, passenger) },
                            )
                        }
                    }
                }
            })
        }
        refreshApps()
    }

    /** Re-reads the launchable apps from the controller. */
    fun refreshApps() {
        scope?.launch { apps.value = runCatching { controller.apps() }.getOrDefault(apps.value) }
    }

    fun destroyHost() {
        scope?.cancel()
        scope = null
        removeAllViews()
    }

    /** Draws the native root UI each frame and hands it the touches. */
    private class NativeRootView(context: Context) : View(context) {
        private var buf: ByteBuffer? = null
        private var bmp: Bitmap? = null
        private var last = SystemClock.uptimeMillis()

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            if (w <= 0 || h <= 0) {
                buf = null
                bmp = null
                return
            }
            buf = ByteBuffer.allocateDirect(w * h * 4)
            bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            HeliumCore.uiSetInsets(paddingTop, paddingBottom)
        }

        override fun onDraw(canvas: Canvas) {
            val now = SystemClock.uptimeMillis()
            HeliumCore.uiTick((now - last) / 1000f)
            last = now
            val b = buf ?: return
            val out = bmp ?: return
            b.rewind()
            if (HeliumCore.uiRender(b, width, height) >= width * height * 4) {
                b.rewind()
                out.copyPixelsFromBuffer(b)
            }
            canvas.drawBitmap(out, 0f, 0f, null)
            postInvalidateOnAnimation()
        }

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(e: MotionEvent): Boolean {
            HeliumCore.uiTouch(e.actionMasked, e.x, e.y, width.toFloat(), height.toFloat())
            return true
        }
    }
}
