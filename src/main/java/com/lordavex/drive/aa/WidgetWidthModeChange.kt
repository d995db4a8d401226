/*
 * Passes a widget width mode number to the app's themeStore from a coroutine launched in the given
 * scope.
 */
package com.lordavex.drive.aa

import com.lordavex.drive.AmniDriveApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Widget szélesség-mód beállítása a ThemeStore-ban. */
class WidgetWidthModeChange(private val scope: CoroutineScope, private val app: AmniDriveApp) : (Int) -> Unit {
    override fun invoke(w: Int) {
        // Any Int is accepted here, and the call does not wait for the store write.
        scope.launch { app.themeStore.setWidgetWidthMode(w) }
    }
}
