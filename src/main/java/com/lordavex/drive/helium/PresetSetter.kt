/*
 * Maps an index to an AmniPreset entry and stores it; out-of-range indices throw.
 */
package com.lordavex.drive.helium

import com.lordavex.drive.ui.AmniPreset
import com.lordavex.drive.ui.ThemeStore

/** Sets the preset. */
class PresetSetter(private val store: ThemeStore) {
    suspend operator fun invoke(i: Int) = store.setPreset(
        AmniPreset.entries[i]
    )
}
