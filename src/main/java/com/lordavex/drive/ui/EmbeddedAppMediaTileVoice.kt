/*
 * Click handler that passes the context, the shared voice status and the keyboard visibility state
 * on to startAppVoice.
 */
package com.lordavex.drive.ui

import android.content.Context
import androidx.compose.runtime.MutableState

internal class EmbeddedAppMediaTileVoice(
    private val ctx: Context,
    private val voiceStatus: MutableState<String?>,
    private val showKb: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        startAppVoice(ctx, voiceStatus, showKb)
    }
}
