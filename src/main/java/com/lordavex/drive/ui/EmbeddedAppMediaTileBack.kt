/*
 * Back handler for the media tile that sends a back key press and release to the embedded app when
 * direct input is ready, and otherwise asks the mirror to go back if mirroring was opted into.
 */
package com.lordavex.drive.ui

import android.view.KeyEvent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lordavex.drive.launcher.CarApps
import com.lordavex.drive.launcher.CarMirror

internal class EmbeddedAppMediaTileBack(
    private val directReady: State<Boolean>,
    private val optInMirror: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Direct input is checked first, so the mirror is used only when it is not ready, and when
        // neither flag is set the press is dropped.
        if (directReady.value) {
            // Back key press and release sent straight to the embedded app
            CarApps.key("media", KeyEvent(0, 4))
            CarApps.key("media", KeyEvent(1, 4))
        } else if (optInMirror.value) {
            CarMirror.back()
        }
    }
}
