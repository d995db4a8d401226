/*
 * Packs a vehicle change into a no-argument action: each invoke passes AmniMapStudio.update a
 * fresh VehiclePrefsCopy, which sets only vehicle.
 */
package com.lordavex.drive.ui

import android.content.Context

internal class PrefsUpdateVehicle(
    private val ctx: Context,
    private val hostIsLight: Boolean,
    private val id: String,
) : () -> Unit {
    override fun invoke() {
        AmniMapStudio.update(ctx, hostIsLight, VehiclePrefsCopy(id))
    }
}
