package com.lordavex.drive.ui

/**
 * Only vehicle is passed to copy, and an empty id is stored too.
 */
internal class VehiclePrefsCopy(
    private val id: String,
) : (AmniMapPrefs) -> AmniMapPrefs {
    override fun invoke(p: AmniMapPrefs): AmniMapPrefs = p.copy(vehicle = id)
}
