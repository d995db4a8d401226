package com.lordavex.drive.ui

/**
 * Only voiceMode is passed to copy, and duplicate ids are written again.
 */
internal class VoiceModePrefsCopy(
    private val id: String,
) : (AmniMapPrefs) -> AmniMapPrefs {
    override fun invoke(p: AmniMapPrefs): AmniMapPrefs = p.copy(voiceMode = id)
}
