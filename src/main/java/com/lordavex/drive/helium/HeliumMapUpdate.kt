/*
 * Adapts AmniMapStudio.update into the prefs-transform callback that the heliumMapFlag functions
 * take, fixing app and light once per instance.
 */
package com.lordavex.drive.helium

import com.lordavex.drive.AmniDriveApp
import com.lordavex.drive.ui.AmniMapStudio

class HeliumMapUpdate(
    private val app: AmniDriveApp,
    private val light: Boolean
) : (((com.lordavex.drive.ui.AmniMapPrefs) -> com.lordavex.drive.ui.AmniMapPrefs) -> Unit) {
    /**
     * Hands f on unchanged; AmniMapStudio.update decides when it is applied.
     */
    override fun invoke(f: (com.lordavex.drive.ui.AmniMapPrefs) -> com.lordavex.drive.ui.AmniMapPrefs) {
        AmniMapStudio.update(app, light, f)
    }
}
