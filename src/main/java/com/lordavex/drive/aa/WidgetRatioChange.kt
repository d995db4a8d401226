/*
 * Passes a widget panel ratio to the app's themeStore from a coroutine, usable as a (Float) ->
 * Unit callback.
 */
package com.lordavex.drive.aa

import com.lordavex.drive.AmniDriveApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Widget panel arányának beállítása a ThemeStore-ban. */
class WidgetRatioChange(private val scope: CoroutineScope, private val app: AmniDriveApp) : (Float) -> Unit {
    override fun invoke(r: Float) {
        // The value is passed through without clamping before it reaches setWidgetRatio.
        scope.launch { app.themeStore.setWidgetRatio(r) }
    }
}
