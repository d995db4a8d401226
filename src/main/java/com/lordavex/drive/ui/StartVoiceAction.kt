/*
 * Zero-argument wrapper that passes its captured context, app entry and shared states to
 * startWebVoice, so that a UI callback can start voice input.
 */
package com.lordavex.drive.ui

import android.content.Context
import android.webkit.WebView

import androidx.compose.runtime.MutableState

class StartVoiceAction(
    private val ctx: Context,
    private val voiceStatus: MutableState<String?>,
    private val app: WebAppEntry,
    private val typedPreview: MutableState<String>,
    private val webRef: MutableState<WebView?>,
    private val showKb: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        startWebVoice(
            ctx, voiceStatus, app, typedPreview, webRef, showKb
        )
    }
}
