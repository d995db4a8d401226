package com.lordavex.drive.helium

import com.lordavex.drive.ui.ThemeStore

/** Applies the large touch targets option. */
internal suspend fun setLargeTargets(store: ThemeStore, on: Boolean) =
    store.setLargeTargets(on)
