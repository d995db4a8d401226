package com.lordavex.drive.helium

import com.lordavex.drive.ui.ThemeStore

/** Sets the basemap from an index that is one above the stored value. */
class BasemapSetter(private val store: ThemeStore) {
    /**
     * An index of 1 stores 0, and an index of 0 stores -1.
     */
    suspend operator fun invoke(i: Int) = store.setBasemap(i - 1)
}
