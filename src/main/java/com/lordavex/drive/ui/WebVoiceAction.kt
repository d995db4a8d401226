/*
 * A no-argument callback that passes its captured context, voice status, web app entry, typed
 * preview, WebView reference and keyboard flag to startWebVoice each time it runs.
 */
package com.lordavex.drive.ui

import android.content.Context
import android.webkit.WebView
import androidx.compose.runtime.MutableState

internal class WebVoiceAction(
    private val ctx: Context,
    private val voiceStatus: MutableState<String?>,
    private val app: WebAppEntry,
    private val typedPreview: MutableState<String>,
    private val webRef: MutableState<WebView?>,
    private val showKb: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        startWebVoice(ctx, voiceStatus, app, typedPreview, webRef, showKb)
    }
}
