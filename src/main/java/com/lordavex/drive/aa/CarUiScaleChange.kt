/*
 * Passes a car UI scale to the app's themeStore from a coroutine, usable wherever a (Float) ->
 * Unit callback is expected.
 */
package com.lordavex.drive.aa

import com.lordavex.drive.AmniDriveApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Autós UI méretezés beállítása a ThemeStore-ban. */
class CarUiScaleChange(private val scope: CoroutineScope, private val app: AmniDriveApp) : (Float) -> Unit {
    override fun invoke(s: Float) {
        // Fire-and-forget: invoke does not wait for the store write to finish.
        scope.launch { app.themeStore.setCarUiScale(s) }
    }
}
