/*
 * Resets HeliumSettings.trackerKicked to false, then asks for fine and coarse location through
 * HeliumSettings.perm.
 */
package com.lordavex.drive.helium

import android.Manifest
import android.content.Context

fun requestLocationPermission(context: Context) {
    HeliumSettings.trackerKicked = false
    HeliumSettings.perm(context, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
}
