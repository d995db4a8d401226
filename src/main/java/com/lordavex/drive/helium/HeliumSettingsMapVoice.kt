package com.lordavex.drive.helium

import com.lordavex.drive.ui.AmniMapPrefs

/** Stores the voice mode picked at the given index. */
internal suspend fun heliumSettingsMapVoice(
    index: Int,
    update: ((AmniMapPrefs) -> AmniMapPrefs) -> Unit,
) {
    // Index must lie within VOICE_MODES; only the entry's first component is kept.
    update { it.copy(voiceMode = HeliumSettings.VOICE_MODES[index].first) }
}
