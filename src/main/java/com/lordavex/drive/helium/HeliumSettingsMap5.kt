/*
 * Sets the enabled flag by giving the caller's update function a transform over the prefs.
 */
package com.lordavex.drive.helium

import com.lordavex.drive.ui.AmniMapPrefs

/** Stores the enabled toggle. */
internal suspend fun heliumSettingsMap5(
    enabled: Boolean,
    update: ((AmniMapPrefs) -> AmniMapPrefs) -> Unit,
) {
    update { it.copy(enabled = enabled) }
}
