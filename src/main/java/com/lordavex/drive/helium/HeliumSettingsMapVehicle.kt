package com.lordavex.drive.helium

import com.lordavex.drive.ui.AmniMapPrefs
import com.lordavex.drive.ui.AmniMapStudio

/** Stores the vehicle picked at the given index. */
internal suspend fun heliumSettingsMapVehicle(
    index: Int,
    update: ((AmniMapPrefs) -> AmniMapPrefs) -> Unit,
) {
    // An out-of-range index throws; the entry's first component becomes the vehicle.
    update { it.copy(vehicle = AmniMapStudio.VEHICLES[index].first) }
}
