/*
 * Click handler that calls MediaSessionBridge.prev with the package of the NowPlaying captured at
 * construction.
 */
package com.lordavex.drive.ui

import com.lordavex.drive.media.MediaSessionBridge
import com.lordavex.drive.media.NowPlaying

internal class AppsPaneNowCardPrev(private val n: NowPlaying) : () -> Unit {
    override fun invoke() {
        MediaSessionBridge.prev(n.pkg)
    }
}
