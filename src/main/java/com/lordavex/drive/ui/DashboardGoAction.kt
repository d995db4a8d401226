/*
 * Starts navigation straight to one place, replacing any planned stops with that place alone.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.lordavex.drive.aa.AaNavState
import com.lordavex.drive.map.Place
import com.lordavex.drive.map.RoutePoint

internal class DashboardGoAction(
    private val stops: SnapshotStateList<RoutePoint>,
) : (Place) -> Unit {
    override fun invoke(place: Place) {
        // Clearing first drops earlier stops, so a later add-stop call inserts before this place.
        stops.clear()
        stops.add(RoutePoint(place.lat, place.lon))
        AaNavState.destination = place
    }
}
