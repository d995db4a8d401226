/*
 * Sends typed text to the media target and appends it to a bounded preview.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState
import com.lordavex.drive.launcher.CarApps

internal class TypedTextAction(private val typedPreview: MutableState<String>) : (String) -> Unit {
    override fun invoke(txt: String) {
        // Keeps the last 70 characters, so a 65-character preview plus 10 new characters keeps the
        // final 70 of the 75.
        typedPreview.value = (typedPreview.value + txt).takeLast(70)
        CarApps.sendText("media", txt)
    }
}
