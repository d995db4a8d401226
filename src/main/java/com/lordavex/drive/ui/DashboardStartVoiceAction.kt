/*
 * Sets the voice hint to the given text, replacing any earlier hint.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

internal class DashboardStartVoiceAction(
    private val voiceHint: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(next: String) {
        voiceHint.value = next
    }
}
