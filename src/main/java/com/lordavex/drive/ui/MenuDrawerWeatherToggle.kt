/*
 * Callback that passes each received Boolean unchanged to the weather toggle handler.
 */
package com.lordavex.drive.ui

internal class MenuDrawerWeatherToggle(
    private val onToggleWeather: (Boolean) -> kotlin.Unit,
) : (Boolean) -> kotlin.Unit {

    override fun invoke(it: Boolean) {
        onToggleWeather(it)
    }
}
