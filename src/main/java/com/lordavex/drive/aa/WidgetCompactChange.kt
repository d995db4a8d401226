/*
 * Passes the compact-widget flag to the app's themeStore from a coroutine launched in the given
 * scope.
 */
package com.lordavex.drive.aa

import com.lordavex.drive.AmniDriveApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Kompakt (true) vs teljes (false) widget mód. */
class WidgetCompactChange(private val scope: CoroutineScope, private val app: AmniDriveApp) : (Boolean) -> Unit {
    override fun invoke(c: Boolean) {
        // Fire-and-forget: callers cannot tell when, or whether, the flag was stored.
        scope.launch { app.themeStore.setWidgetCompact(c) }
    }
}
