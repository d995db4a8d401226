package com.lordavex.drive.helium

import com.lordavex.drive.ui.AmniMapPrefs

internal class PerspectivePrefsUpdater(
    private val update: (transform: (AmniMapPrefs) -> AmniMapPrefs) -> Unit,
) {
    /**
     * update decides when and on which prefs the transform runs.
     */
    suspend operator fun invoke(z: Boolean) = update(PerspectivePrefsSetter(z))
}
