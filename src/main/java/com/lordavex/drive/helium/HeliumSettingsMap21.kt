/*
 * Sets the tracking flag by giving the caller's update function a transform over the prefs.
 */
package com.lordavex.drive.helium

import com.lordavex.drive.ui.AmniMapPrefs

/** Stores the tracking toggle. */
internal suspend fun heliumSettingsMap21(
    enabled: Boolean,
    update: ((AmniMapPrefs) -> AmniMapPrefs) -> Unit,
) {
    update { it.copy(tracking = enabled) }
}
