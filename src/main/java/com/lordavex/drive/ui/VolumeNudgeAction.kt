/*
 * While audioArmed is true, a call stops all AaAudioStreamer output; otherwise it asks the system
 * to show the music volume panel without changing the level.
 */
package com.lordavex.drive.ui

import android.content.Context
import android.media.AudioManager
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.State
import com.lordavex.drive.wire.AaAudioStreamer

internal class VolumeNudgeAction(
    private val ctx: Context,
    private val rowScope: RowScope,
    private val audioArmed: State<Boolean>,
) : () -> Unit {

    override fun invoke() {
        if (audioArmed.value) {
            AaAudioStreamer.stopAll(ctx)
        } else {
            // ADJUST_SAME with FLAG_SHOW_UI only shows the volume UI, and runCatching drops any
            // exception from the service lookup, cast or call.
            runCatching {
                (ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
                    .adjustStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_SAME,
                        AudioManager.FLAG_SHOW_UI,
                    )
            }
        }
    }
}
