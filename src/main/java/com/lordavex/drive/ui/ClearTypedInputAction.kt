/*
 * Empties both the typed preview and the web page's input field, keeping the two in step.
 */
package com.lordavex.drive.ui

import android.webkit.WebView

import androidx.compose.runtime.MutableState

class ClearTypedInputAction(
    private val typedPreview: MutableState<String>,
    private val webRef: MutableState<WebView?>,
) : () -> Unit {
    override fun invoke() {
        typedPreview.value = ""
        setWebInputValue(webRef.value, "")
    }
}
