/*
 * Passes the index unchanged to the store's dock position setter.
 */
package com.lordavex.drive.helium

import com.lordavex.drive.ui.ThemeStore

/** Sets the dock position. */
class DockPositionSetter(private val store: ThemeStore) {
    suspend operator fun invoke(i: Int) = store.setDockPosition(i)
}
