/*
 * Ends the current trip by clearing the stop list and the computed route.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.lordavex.drive.aa.AaNavState
import com.lordavex.drive.map.RoutePoint
import com.lordavex.drive.map.RouteResult

internal class DashboardEndAction(
    private val stops: SnapshotStateList<RoutePoint>,
    private val route: MutableState<RouteResult?>,
) : () -> Unit {
    override fun invoke() {
        stops.clear()
        route.value = null
        // AaNavState's destination and route are reset along with the Compose state, so neither
        // one keeps the ended trip.
        AaNavState.destination = null
        AaNavState.route = null
    }
}
