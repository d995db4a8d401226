/*
 * Toggle callback that saves the weather setting through the theme store on a coroutine launched
 * in the given scope.
 */
package com.lordavex.drive.aa

import com.lordavex.drive.AmniDriveApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class WeatherToggled(
    private val scope: CoroutineScope,
    private val app: AmniDriveApp,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        scope.launch { app.themeStore.setWeather(enabled) }
    }
}
