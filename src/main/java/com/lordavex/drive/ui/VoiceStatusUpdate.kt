/*
 * Callback that stores each reported voice status string through setVoiceStatus.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

internal class VoiceStatusUpdate(private val voiceStatus: MutableState<String?>) : (String) -> Unit {
	override fun invoke(it: String) = setVoiceStatus(voiceStatus, it)
}
