/*
 * Sends the current preview text as a query to the web view through submitWebQuery, then hides the
 * keyboard.
 */
package com.lordavex.drive.ui

import android.webkit.WebView

import androidx.compose.runtime.MutableState

class SubmitQueryAction(
    private val app: WebAppEntry,
    private val webRef: MutableState<WebView?>,
    private val typedPreview: MutableState<String>,
    private val showKb: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        submitWebQuery(webRef.value, app, typedPreview.value)
        showKb.value = false
    }
}
