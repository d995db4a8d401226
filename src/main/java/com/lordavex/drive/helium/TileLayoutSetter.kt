/*
 * Maps an index to a TileLayout entry and hands it to the store.
 */
package com.lordavex.drive.helium

import com.lordavex.drive.ui.ThemeStore
import com.lordavex.drive.ui.TileLayout

/** Sets the tile layout. */
class TileLayoutSetter(private val store: ThemeStore) {
    /**
     * Out-of-range indices throw.
     */
    suspend operator fun invoke(i: Int) = store.setTileLayout(
        TileLayout.entries[i],
    )
}
