/*
 * Sends an Enter key press to the media target, then clears the typed preview and hides the
 * keyboard.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState
import com.lordavex.drive.launcher.CarApps

internal class EnterAction(
    private val typedPreview: MutableState<String>,
    private val showKb: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // 66 = KEYCODE_ENTER
        CarApps.sendKeyCode("media", 66)
        typedPreview.value = ""
        showKb.value = false
    }
}
