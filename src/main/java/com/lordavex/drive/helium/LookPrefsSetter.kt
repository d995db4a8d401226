/*
 * Builds a transform that copies map prefs with look set to LOOKS[i].first.
 */
package com.lordavex.drive.helium

import com.lordavex.drive.ui.AmniMapPrefs
import com.lordavex.drive.ui.AmniMapStudio

internal class LookPrefsSetter(private val i: Int) : (AmniMapPrefs) -> AmniMapPrefs {
    override fun invoke(it: AmniMapPrefs) = it.copy(look = AmniMapStudio.LOOKS[i].first)
}
