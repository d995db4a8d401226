/*
 * Handles a tap on the media pod's audio control. While audio is armed, it stops every streamer;
 * otherwise it asks the system to show the music volume panel.
 */
package com.lordavex.drive.ui

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.State

internal class BespokeCircularMediaPodAudioToggleAction(
    private val ctx: Context,
    private val rowScope: RowScope,
    private val audioArmed: State<Boolean>,
) : () -> Unit {
    override fun invoke() {
                        // The armed flag is read at tap time, so the current state is used.
                        // ADJUST_SAME with FLAG_SHOW_UI leaves the music volume unchanged and only
                        // shows the volume UI, and runCatching swallows any failure from the
                        // service lookup or the cast.
                        if (audioArmed.value) com.lordavex.drive.wire.AaAudioStreamer.stopAll(ctx)
                        else runCatching { (ctx.getSystemService(android.content.Context.AUDIO_SERVICE) as android.media.AudioManager).adjustStreamVolume(android.media.AudioManager.STREAM_MUSIC, android.media.AudioManager.ADJUST_SAME, android.media.AudioManager.FLAG_SHOW_UI) }
    }
}
