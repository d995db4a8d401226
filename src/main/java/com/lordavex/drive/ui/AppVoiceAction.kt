/*
 * A no-argument callback that passes its captured context, voice status and keyboard flag to
 * startAppVoice each time it runs.
 */
package com.lordavex.drive.ui

import android.content.Context
import androidx.compose.runtime.MutableState

internal class AppVoiceAction(
    private val ctx: Context,
    private val voiceStatus: MutableState<String?>,
    private val showKb: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() { startAppVoice(ctx, voiceStatus, showKb) }
}
