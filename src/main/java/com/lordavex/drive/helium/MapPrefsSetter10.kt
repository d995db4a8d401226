package com.lordavex.drive.helium

import com.lordavex.drive.ui.AmniMapPrefs

/**
 * The transform MapPrefsUpdater10 hands to update; it sets perspective3d to the held value.
 */
internal class MapPrefsSetter10(private val value: Boolean) : (AmniMapPrefs) -> AmniMapPrefs {
    override fun invoke(it: AmniMapPrefs) = it.copy(perspective3d = value)
}
