/*
 * Passes a dock position to the app's themeStore from a coroutine launched in the given scope.
 */
package com.lordavex.drive.aa

import com.lordavex.drive.AmniDriveApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Dock pozíció beállítása a ThemeStore-ban. */
class DockPositionChange(private val scope: CoroutineScope, private val app: AmniDriveApp) : (Int) -> Unit {
    override fun invoke(p: Int) {
        // If the scope is already cancelled, the launched body never runs and the position is not
        // stored.
        scope.launch { app.themeStore.setDockPosition(p) }
    }
}
