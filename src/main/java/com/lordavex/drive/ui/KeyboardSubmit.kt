/*
 * Submits the typed preview as a query for the given app through the current web view, then hides
 * the keyboard.
 */
package com.lordavex.drive.ui

import android.webkit.WebView
import androidx.compose.runtime.MutableState

internal class KeyboardSubmit(private val app: WebAppEntry, private val webRef: MutableState<WebView?>, private val typedPreview: MutableState<String>, private val showKb: MutableState<Boolean>) : Function0<Unit> {

    override fun invoke() {
        submitWebQuery(webRef.value, app, typedPreview.value)
        showKb.value = false
    }
}
