package com.lordavex.drive.helium

import com.lordavex.drive.ui.ThemeStore

/** Applies the whole-UI scale chosen by its index in [HeliumSettings.UI_SCALES]. */
internal suspend fun setCarUiScale(store: ThemeStore, v: Int) =
    store.setCarUiScale(HeliumSettings.UI_SCALES[v].second.toFloat())
