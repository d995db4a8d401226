/*
 * Moves the held WebView back one page, doing nothing when no view is held or it has no history.
 */
package com.lordavex.drive.ui

import android.webkit.WebView
import androidx.compose.runtime.MutableState

internal class WebBackAction(private val webRef: MutableState<WebView?>) : () -> Unit {
    override fun invoke() {
        if (webRef.value?.canGoBack() == true) webRef.value?.goBack()
    }
}
