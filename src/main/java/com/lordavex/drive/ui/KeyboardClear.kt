/*
 * Empties the typed preview and sets the web view's input to an empty string, keeping both in
 * step.
 */
package com.lordavex.drive.ui

import android.webkit.WebView
import androidx.compose.runtime.MutableState

internal class KeyboardClear(private val typedPreview: MutableState<String>, private val webRef: MutableState<WebView?>) : Function0<Unit> {

    override fun invoke() {
        typedPreview.value = ""
        setWebInputValue(webRef.value, "")
    }
}
