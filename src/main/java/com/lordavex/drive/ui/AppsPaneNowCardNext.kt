/*
 * Click handler that calls MediaSessionBridge.next with the package of the NowPlaying captured at
 * construction.
 */
package com.lordavex.drive.ui

import com.lordavex.drive.media.MediaSessionBridge
import com.lordavex.drive.media.NowPlaying

internal class AppsPaneNowCardNext(private val n: NowPlaying) : () -> Unit {
    override fun invoke() {
        MediaSessionBridge.next(n.pkg)
    }
}
