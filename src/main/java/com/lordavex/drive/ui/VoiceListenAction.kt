/*
 * On invocation, starts a voice search whose status text is written into voiceStatus and whose
 * non-blank result is played for activePkg.
 */
package com.lordavex.drive.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lordavex.drive.voice.VoiceSearch

internal class VoiceListenAction(
    private val ctx: Context,
    private val voiceStatus: MutableState<String?>,
    private val activePkg: String,
) : () -> Unit {
    override fun invoke() {
        // A new status setter and result handler are built for each listen, both bound to the same
        // state holder.
        VoiceSearch.listen(ctx, VoiceStatusSetterB(voiceStatus), VoiceResultHandlerB(ctx, activePkg, voiceStatus))
    }
}
