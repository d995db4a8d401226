package com.lordavex.drive.helium

import com.lordavex.drive.ui.ThemeStore

/** Applies the reduce-motion display option. */
internal suspend fun setReduceMotion(store: ThemeStore, on: Boolean) =
    store.setReduceMotion(on)
