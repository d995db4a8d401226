package com.lordavex.drive

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

/** Live receive-side frame; recycles the frame it replaces. */
internal class RecvFrameCallback(
    private val activity: LinkActivity,
    private val frameState: MutableState<Bitmap?>,
) : (Bitmap) -> Unit {
    override fun invoke(bmp: Bitmap) {
        activity.runOnUiThread {
            val old = LinkActivity.recvFrame(frameState)
            LinkActivity.setRecvFrame(frameState, bmp)
            // Recycled only after the new frame is set, so the state never holds a recycled
            // bitmap.
            old?.recycle()
        }
    }
}
