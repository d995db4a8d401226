/*
 * Restarts voice guidance by setting the step index back to zero, then resetting the voice guide.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState
import com.lordavex.drive.map.VoiceGuide

internal fun resetVoiceStep(voice: VoiceGuide, stepIdx: MutableState<Int>) {
    stepIdx.value = 0
    voice.reset()
}
