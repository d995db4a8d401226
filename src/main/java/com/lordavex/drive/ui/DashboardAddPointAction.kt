package com.lordavex.drive.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.lordavex.drive.map.RoutePoint

/** Adds a stop; once stops exist, new ones go before the last one (the destination). */
internal class DashboardAddPointAction(private val stops: SnapshotStateList<RoutePoint>) : (Double, Double) -> Unit {
    override fun invoke(lat: Double, lon: Double) {
        // Inserting at size - 1 keeps the destination last, e.g. [A, D] plus B gives [A, B, D].
        if (stops.isEmpty()) stops.add(RoutePoint(lat, lon)) else stops.add(stops.size - 1, RoutePoint(lat, lon))
    }
}
