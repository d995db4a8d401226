/*
 * Flips the keyboard flag and, only when it turns on, installs the web input tracker on the held
 * WebView, which may be null.
 */
package com.lordavex.drive.ui

import android.webkit.WebView
import androidx.compose.runtime.MutableState

internal class WebToggleKeyboardAction(
    private val showKb: MutableState<Boolean>,
    private val webRef: MutableState<WebView?>
) : () -> Unit {
    override fun invoke() {
        showKb.value = !showKb.value
        if (showKb.value) installWebInputTracker(webRef.value)
    }
}
