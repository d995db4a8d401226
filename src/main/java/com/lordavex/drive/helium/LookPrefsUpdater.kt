/*
 * Passes a LookPrefsSetter for index i to the supplied update callback.
 */
package com.lordavex.drive.helium

import com.lordavex.drive.ui.AmniMapPrefs

internal class LookPrefsUpdater(
    private val update: (transform: (AmniMapPrefs) -> AmniMapPrefs) -> Unit,
) {
    suspend operator fun invoke(i: Int) = update(LookPrefsSetter(i))
}
