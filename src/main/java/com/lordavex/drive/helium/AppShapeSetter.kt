/*
 * Maps a list index to an AppLauncherShape entry and stores it.
 */
package com.lordavex.drive.helium

import com.lordavex.drive.ui.AppLauncherShape
import com.lordavex.drive.ui.ThemeStore

/** Sets the app launcher shape. */
class AppShapeSetter(private val store: ThemeStore) {
    /**
     * An index outside the entries throws.
     */
    suspend operator fun invoke(i: Int) = store.setAppShape(
        AppLauncherShape.entries[i]
    )
}
