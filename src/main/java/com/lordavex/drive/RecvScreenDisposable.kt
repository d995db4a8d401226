package com.lordavex.drive

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

// onDispose → stop the receiver, discovery, recycle the frame bitmap.
class RecvScreenDisposable(
    private val activity: LinkActivity,
    private val frame: MutableState<Bitmap?>,
) : DisposableEffectResult {
    /**
     * Receiver is stopped and cleared; discovery is only stopped.
     */
    override fun dispose() {
        activity.receiver?.stop()
        activity.receiver = null
        activity.discovery?.stop()
        // Recycled bitmap pixels are freed and must not be drawn again.
        frame.value?.recycle()
    }
}
