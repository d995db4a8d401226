/*
 * Appends typed text to the preview and mirrors the result into the web view's input.
 */
package com.lordavex.drive.ui

import android.webkit.WebView
import androidx.compose.runtime.MutableState

internal class KeyboardTextAppender(private val typedPreview: MutableState<String>, private val webRef: MutableState<WebView?>) : Function1<String, Unit> {

    override fun invoke(txt: String) {
        // Typed text is capped at 80 characters
        typedPreview.value = (typedPreview.value + txt).take(80)
        // A 78-character preview plus a 3-character txt is cut to 80, and that truncated text is
        // what the web input receives.
        setWebInputValue(webRef.value, typedPreview.value)
    }
}
