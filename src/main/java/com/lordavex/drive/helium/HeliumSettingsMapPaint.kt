package com.lordavex.drive.helium

import com.lordavex.drive.ui.AmniMapPrefs
import com.lordavex.drive.ui.AmniMapStudio

/** Stores the paint color picked at the given index. */
internal suspend fun heliumSettingsMapPaint(
    index: Int,
    update: ((AmniMapPrefs) -> AmniMapPrefs) -> Unit,
) {
    // An out-of-range index throws; the entry's first component goes through toLong before it is
    // stored.
    update { it.copy(paintHex = AmniMapStudio.PAINTS[index].first.toLong()) }
}
