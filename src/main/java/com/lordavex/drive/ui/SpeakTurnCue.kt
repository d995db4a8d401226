/*
 * Speaks a turn cue after syncing the shared step index to the cue's index; a null cue does
 * nothing.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState
import com.lordavex.drive.config.DriveConfig
import com.lordavex.drive.map.TurnGuidance
import com.lordavex.drive.map.VoiceGuide

internal fun speakTurnCue(
    cue: TurnGuidance.Cue?,
    voice: VoiceGuide,
    cfg: DriveConfig,
    stepIdx: MutableState<Int>,
) {
    if (cue == null) return
    if (cue.idx != stepIdx.value) stepIdx.value = cue.idx
    voice.maybeSpeak(cue, cfg.voiceNav)
}
