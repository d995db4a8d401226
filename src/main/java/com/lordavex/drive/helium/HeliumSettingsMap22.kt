/*
 * Sets the visible flag by giving the caller's update function a transform over the prefs.
 */
package com.lordavex.drive.helium

import com.lordavex.drive.ui.AmniMapPrefs

/** Stores the visibility toggle. */
internal suspend fun heliumSettingsMap22(
    visible: Boolean,
    update: ((AmniMapPrefs) -> AmniMapPrefs) -> Unit,
) {
    update { it.copy(visible = visible) }
}
