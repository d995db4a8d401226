/*
 * Sets mapFlag7 by passing update a transform that copies the prefs with value.
 */
package com.lordavex.drive.helium

suspend fun heliumMapFlag7(update: (((com.lordavex.drive.ui.AmniMapPrefs) -> com.lordavex.drive.ui.AmniMapPrefs) -> Unit), value: Boolean) {
    update { it.copy(mapFlag7 = value) }
}
