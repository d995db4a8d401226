package com.lordavex.drive.helium

import com.lordavex.drive.ui.ThemeStore

/** Toggles the weather option. */
internal suspend fun setWeather(store: ThemeStore, on: Boolean) = store.setWeather(on)
