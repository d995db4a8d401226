/*
 * Suspending call that saves the given Weather flag through ThemeStore.
 */
package com.lordavex.drive.ui

suspend fun updateWeather(themes: ThemeStore, enabled: Boolean) =
    themes.setWeather(enabled)
