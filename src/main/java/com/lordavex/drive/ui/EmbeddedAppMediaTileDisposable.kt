/*
 * Disposal result that undoes the media tile's setup by unblocking the tile keyboard and clearing
 * both the mirror area and the media app's area.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.DisposableEffectResult
import com.lordavex.drive.launcher.CarApps
import com.lordavex.drive.launcher.CarEmbed
import com.lordavex.drive.launcher.CarMirror

class EmbeddedAppMediaTileDisposable : DisposableEffectResult {
    override fun dispose() {
        CarEmbed.tileKeyboardBlocking = false
        CarMirror.area = null
        CarApps.area("media", null)
    }
}
