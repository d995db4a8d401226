/*
 * On tap, reads the armed state and either stops audio streaming or shows the system media volume
 * panel.
 */
package com.lordavex.drive.ui

import android.media.AudioManager

/** Stops audio streaming when armed, otherwise shows the media volume panel. */
internal class MediaCardAudioToggle(
    private val ctx: android.content.Context,
    private val thisRow: androidx.compose.foundation.layout.RowScope,
    private val audioArmedDelegate: androidx.compose.runtime.State<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (audioArmedDelegate.value) com.lordavex.drive.wire.AaAudioStreamer.stopAll(ctx)
        else runCatching {
            val am = ctx.getSystemService(android.content.Context.AUDIO_SERVICE) as AudioManager
            // ADJUST_SAME keeps the level unchanged, so FLAG_SHOW_UI only displays the panel.
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI)
        }
    }
}
