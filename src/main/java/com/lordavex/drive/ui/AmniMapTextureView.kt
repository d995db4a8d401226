package com.lordavex.drive.ui

import android.content.Context
import android.view.MotionEvent
import android.view.TextureView
import com.lordavex.drive.launcher.CarEmbed

/**
 * The [TextureView] the Amni-Map display renders into. When [local], touches are forwarded
 * to [CarEmbed]; otherwise the view handles them itself.
 */
class AmniMapTextureView(ctx: Context, private val local: Boolean) : TextureView(ctx) {
    /**
     * In local mode every touch is consumed (true) and never reaches TextureView's own handling.
     */
    override fun onTouchEvent(e: MotionEvent): Boolean =
        if (local) { CarEmbed.touch(e); true } else super.onTouchEvent(e)
}
