/*
 * Opens the external sign-in screen for the page currently shown, or for the entry's URL when
 * there is no view or URL, and sets a banner from the result.
 */
package com.lordavex.drive.ui

import android.content.Context
import android.webkit.WebView

import androidx.compose.runtime.MutableState

class OpenLoginAction(
    private val ctx: Context,
    private val app: WebAppEntry,
    private val webRef: MutableState<WebView?>,
    private val loginBanner: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        val url = webRef.value?.url ?: app.url
        // A false result from open shows the unlock prompt instead of the reload hint.
        loginBanner.value = if (WebLoginActivity.open(ctx, url, app.label)) {
            "Sign in on your phone, then tap here to reload"
        } else {
            "Unlock your phone to sign in"
        }
    }
}
