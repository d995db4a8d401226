/*
 * Removes the preview's last character, where empty text stays empty, and still sends key code 67
 * through CarApps with "media".
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState
import com.lordavex.drive.launcher.CarApps

internal class BackspaceAction(private val typedPreview: MutableState<String>) : () -> Unit {
    override fun invoke() {
        typedPreview.value = typedPreview.value.dropLast(1)
        // 67 = KEYCODE_DEL
        CarApps.sendKeyCode("media", 67)
    }
}
