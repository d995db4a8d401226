package com.lordavex.drive.helium

import com.lordavex.drive.ui.ThemeStore

/** Applies the UI text scale chosen by its index in [HeliumSettings.FONT_SCALES]. */
internal suspend fun setFontScale(store: ThemeStore, v: Int) =
    store.setFontScale(HeliumSettings.FONT_SCALES[v].second.toFloat())
