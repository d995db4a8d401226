package com.lordavex.drive.helium

import com.lordavex.drive.ui.ThemeStore

/** Applies the high-contrast display option. */
internal suspend fun setHighContrast(store: ThemeStore, on: Boolean) =
    store.setHighContrast(on)
