package com.lordavex.drive

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

// Manual connect to the typed host (default port).
internal class RecvScreenManualConnect(
    private val manualHost: MutableState<String>,
    private val activity: LinkActivity,
    private val status: MutableState<String>,
    private val frame: MutableState<Bitmap?>,
    private val linked: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Trimming drops stray spaces from typed or pasted hosts.
        val h = manualHost.value.trim()
        // Blank input does nothing; with no port given, startRecv's default applies.
        if (h.isNotEmpty()) activity.startRecv(status, frame, linked, h)
    }
}
