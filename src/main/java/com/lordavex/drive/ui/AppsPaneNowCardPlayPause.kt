/*
 * Click handler that calls MediaSessionBridge.playPausePackage with the package of the NowPlaying
 * captured at construction.
 */
package com.lordavex.drive.ui

import com.lordavex.drive.media.MediaSessionBridge
import com.lordavex.drive.media.NowPlaying

internal class AppsPaneNowCardPlayPause(private val n: NowPlaying) : () -> Unit {
    override fun invoke() {
        MediaSessionBridge.playPausePackage(n.pkg)
    }
}
