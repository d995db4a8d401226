/*
 * Keyboard key handler that appends text to the shared preview and mirrors it into the web input.
 */
package com.lordavex.drive.ui

import android.webkit.WebView

import androidx.compose.runtime.MutableState

class AppendKeyText(
    private val typedPreview: MutableState<String>,
    private val webRef: MutableState<WebView?>,
) : (String) -> Unit {
    override fun invoke(txt: String) {
        // take(80) keeps only the first 80 characters, so at 79 characters appending "ab" keeps
        // just "a".
        typedPreview.value = (typedPreview.value + txt).take(80)
        setWebInputValue(webRef.value, typedPreview.value)
    }
}
