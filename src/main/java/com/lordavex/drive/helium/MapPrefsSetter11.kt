/*
 * Builds a transform that copies map prefs with showLayers set to the flag.
 */
package com.lordavex.drive.helium

import com.lordavex.drive.ui.AmniMapPrefs

internal class MapPrefsSetter11(private val value: Boolean) : (AmniMapPrefs) -> AmniMapPrefs {
    override fun invoke(it: AmniMapPrefs) = it.copy(showLayers = value)
}
