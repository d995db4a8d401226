package com.lordavex.drive.helium

import com.lordavex.drive.ui.ThemeStore

/** Applies the selected UI scale. */
internal suspend fun setScale(store: ThemeStore, v: Int) = store.setScale(v)
