/*
 * Reloads the current web view, if there is one, and always clears the login banner.
 */
package com.lordavex.drive.ui

import android.webkit.WebView

import androidx.compose.runtime.MutableState

class ReloadAndClearBanner(
    private val webRef: MutableState<WebView?>,
    private val loginBanner: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        webRef.value?.reload()
        loginBanner.value = null
    }
}
