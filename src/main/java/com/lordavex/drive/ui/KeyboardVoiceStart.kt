/*
 * Starts voice input for the app by handing the context, voice status, typed preview, web view
 * reference and keyboard visibility state to startWebVoice.
 */
package com.lordavex.drive.ui

import android.content.Context
import android.webkit.WebView
import androidx.compose.runtime.MutableState

internal class KeyboardVoiceStart(private val ctx: Context, private val voiceStatus: MutableState<String?>, private val app: WebAppEntry, private val typedPreview: MutableState<String>, private val webRef: MutableState<WebView?>, private val showKb: MutableState<Boolean>) : Function0<Unit> {

    override fun invoke() {
        startWebVoice(ctx, voiceStatus, app, typedPreview, webRef, showKb)
    }
}
