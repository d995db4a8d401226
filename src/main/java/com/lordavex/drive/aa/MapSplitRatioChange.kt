/*
 * Passes a map split ratio to the app's themeStore from a coroutine, usable as a (Float) -> Unit
 * callback.
 */
package com.lordavex.drive.aa

import com.lordavex.drive.AmniDriveApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Térkép split arány beállítása a ThemeStore-ban. */
class MapSplitRatioChange(private val scope: CoroutineScope, private val app: AmniDriveApp) : (Float) -> Unit {
    override fun invoke(r: Float) {
        // The ratio is forwarded unchanged; any range checks belong to setMapSplitRatio.
        scope.launch { app.themeStore.setMapSplitRatio(r) }
    }
}
