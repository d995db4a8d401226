package com.lordavex.drive

/**
 * Toggle the weather tile.
 */
suspend fun setWeatherEnabled(app: AmniDriveApp, v: Boolean) {
    // Persisted in the theme store; true shows the tile.
    app.themeStore.setWeather(v)
}
