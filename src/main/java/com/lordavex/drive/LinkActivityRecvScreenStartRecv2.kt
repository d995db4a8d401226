package com.lordavex.drive

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

internal class LinkActivityRecvScreenStartRecv2(private val activity: LinkActivity, private val frameState: MutableState<Bitmap?>) : (Bitmap) -> Unit {
    override fun invoke(bmp: Bitmap) {
            activity.runOnUiThread {
                val old = frameState.value
                frameState.value = bmp
                // Swap in the new frame first, then recycle the old one, so the state never holds
                // a recycled bitmap.
                old?.recycle()
            }
        }
}
