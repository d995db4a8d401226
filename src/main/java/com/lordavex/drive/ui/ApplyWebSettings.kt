/*
 * Reapplies the text zoom only when it differs, and loads the entry's URL only when the view's tag
 * holds a different URL, recording the URL there first.
 */
package com.lordavex.drive.ui

import android.webkit.WebView

class ApplyWebSettings(
    private val targetZoom: Int,
    private val app: WebAppEntry,
) : (WebView) -> Unit {
    override fun invoke(wv: WebView) {
        if (wv.settings.textZoom != targetZoom) wv.settings.textZoom = targetZoom
        if (wv.tag != app.url) {
            wv.tag = app.url
            wv.loadUrl(app.url)
        }
    }
}
