package com.lordavex.drive.helium

import com.lordavex.drive.ui.AmniMapPrefs

/** Copies the prefs with the mute toggle set. */
internal class HeliumSettingsMap6Lambda(
    private val muted: Boolean,
) : (AmniMapPrefs) -> AmniMapPrefs {
    /**
     * Only muted changes, and its value is fixed when this object is built.
     */
    override fun invoke(it: AmniMapPrefs): AmniMapPrefs = it.copy(muted = muted)
}
