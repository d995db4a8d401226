/*
 * Clears the typed preview by sending delete key presses to the media target and then emptying the
 * preview state.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState
import com.lordavex.drive.launcher.CarApps

internal class ClearAllAction(private val typedPreview: MutableState<String>) : () -> Unit {
    override fun invoke() {
        // sends at most 40 KEYCODE_DEL presses
        repeat((typedPreview.value.length.coerceAtMost(40))) {
            CarApps.sendKeyCode("media", 67)
        }
        typedPreview.value = ""
    }
}
