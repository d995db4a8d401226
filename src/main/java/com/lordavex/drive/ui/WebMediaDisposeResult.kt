/*
 * Dispose step for a web view effect: flushes cookies, pauses and destroys the held WebView, then
 * clears the reference.
 */
package com.lordavex.drive.ui

import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

class WebMediaDisposeResult(
    private val scope: DisposableEffectScope,
    private val webRef: MutableState<WebView?>
) : DisposableEffectResult {
    override fun dispose() {
        // Exceptions from these calls are caught, so the reference is still cleared afterwards.
        runCatching {
            CookieManager.getInstance().flush()
            webRef.value?.onPause()
            webRef.value?.destroy()
        }
        webRef.value = null
    }
}
