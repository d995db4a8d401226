package com.lordavex.drive.helium

import com.lordavex.drive.ui.ThemeStore

/** Applies the panel corner style. */
internal suspend fun setCornerStyle(store: ThemeStore, v: Int) =
    store.setCornerStyle(v)
