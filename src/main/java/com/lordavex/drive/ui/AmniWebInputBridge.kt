package com.lordavex.drive.ui

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

/**
 * JS bridge that reports the focused editable field's current on-page value. Called off the
 * UI thread, so it hops to main before invoking [onInputFocused].
 */
internal class AmniWebInputBridge(private val onInputFocused: (String) -> Unit) {
    private val main = Handler(Looper.getMainLooper())
    @JavascriptInterface
    fun onFocus(currentValue: String?) {
        val v = currentValue ?: ""
        // JavaScript interface calls arrive off the UI thread, so posting runs the callback on
        // main.
        main.post { onInputFocused(v) }
    }
}
