package com.lordavex.drive.helium

import com.lordavex.drive.ui.AmniMapPrefs

/**
 * The transform PerspectivePrefsUpdater hands to update; it sets perspective3d to the held value.
 */
internal class PerspectivePrefsSetter(private val value: Boolean) : (AmniMapPrefs) -> AmniMapPrefs {
    override fun invoke(it: AmniMapPrefs) = it.copy(perspective3d = value)
}
