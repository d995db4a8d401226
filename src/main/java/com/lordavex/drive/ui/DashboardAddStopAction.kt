/*
 * Adds a picked place to the shared, observable list of route stops.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.lordavex.drive.map.Place
import com.lordavex.drive.map.RoutePoint

internal class DashboardAddStopAction(
    private val stops: SnapshotStateList<RoutePoint>,
) : (Place) -> Unit {
    override fun invoke(place: Place) {
        // The last entry stays the destination: with stops [A, D], a new place B goes in at index
        // 1, giving [A, B, D].
        if (stops.isEmpty()) stops.add(RoutePoint(place.lat, place.lon))
        else stops.add(stops.size - 1, RoutePoint(place.lat, place.lon))
    }
}
