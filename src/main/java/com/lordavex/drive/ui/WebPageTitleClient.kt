/*
 * After each page load, flushes cookies, installs the input tracker, and copies a non-blank page
 * title into pageTitle.
 */
package com.lordavex.drive.ui

import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState

class WebPageTitleClient(
    private val pageTitle: MutableState<String?>,
) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        // Flush failures are swallowed so that the tracker still gets installed.
        runCatching { CookieManager.getInstance().flush() }
        installWebInputTracker(view)
        view?.title?.takeIf { it.isNotBlank() }?.let { pageTitle.value = it }
    }
}
