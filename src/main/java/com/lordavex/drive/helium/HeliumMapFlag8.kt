/*
 * Sets mapFlag8 by passing update a transform that copies the prefs with value.
 */
package com.lordavex.drive.helium

suspend fun heliumMapFlag8(update: (((com.lordavex.drive.ui.AmniMapPrefs) -> com.lordavex.drive.ui.AmniMapPrefs) -> Unit), value: Boolean) {
    update { it.copy(mapFlag8 = value) }
}
