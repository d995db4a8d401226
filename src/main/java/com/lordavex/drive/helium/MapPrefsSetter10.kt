package com.lordavex.drive.helium

import com.lordavex.drive.ui.AmniMapPrefs

/**
 * The transform MapPrefsUpdater10 hands to update; it sets depth3d to the held value.
 */
internal class MapPrefsSetter10(private val value: Boolean) : (AmniMapPrefs) -> AmniMapPrefs {
    override fun invoke(it: AmniMapPrefs) = it.copy(depth3d = value)
}
