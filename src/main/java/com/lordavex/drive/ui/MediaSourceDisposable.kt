/*
 * Unregisters the playback callback from the AudioManager when the owning Compose effect is
 * disposed.
 */
package com.lordavex.drive.ui

import android.media.AudioManager
import androidx.compose.runtime.DisposableEffectResult

class MediaSourceDisposable(
    private val am: AudioManager,
    private val cb: RememberMediaSourceCallback
) : DisposableEffectResult {
    override fun dispose() {
        am.unregisterAudioPlaybackCallback(cb)
    }
}
