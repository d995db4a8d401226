/*
 * Recomputes the route from the current position through every stop in list order, then publishes
 * it to the route state and to AaNavState. With no location it starts the app's tracker and waits
 * briefly for a fix, falling back to the camera centre. isRouting is true while the routing call
 * runs.
 */
package com.lordavex.drive.ui

import android.content.Context
import android.location.Location
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.lordavex.drive.AmniDriveApp
import com.lordavex.drive.aa.AaNavState
import com.lordavex.drive.map.MapCamera
import com.lordavex.drive.map.OsrmRouting
import com.lordavex.drive.map.RoutePoint
import com.lordavex.drive.map.RouteResult
import kotlinx.coroutines.delay

internal suspend fun updateRoute(
    stops: SnapshotStateList<RoutePoint>,
    location: Location?,
    context: Context,
    camera: MapCamera,
    route: MutableState<RouteResult?>,
    isRouting: MutableState<Boolean>,
) {
    if (stops.isEmpty()) {
        route.value = null
        return
    }
    var origin: Location? = location
    if (origin == null) {
        // No fix yet: start the tracker and wait briefly for a first location.
        (context.applicationContext as? AmniDriveApp)?.let { app ->
            app.tracker.start()
            // Waits at most 6 × 250 ms = 1.5 s; once a fix exists, the remaining iterations skip
            // the delay.
            repeat(6) {
                if (app.tracker.location.value == null) delay(250)
            }
            origin = app.tracker.location.value
        }
    }
    val start = origin?.let { RoutePoint(it.latitude, it.longitude) }
        ?: RoutePoint(camera.lat, camera.lon)
    isRouting.value = true
    val result = OsrmRouting.route(listOf(start) + stops.toList())
    route.value = result
    AaNavState.route = route.value
    // Without a fix, camera follow is turned off and the camera centres on the final stop.
    if (origin == null && stops.isNotEmpty()) {
        camera.follow = false
        camera.lat = stops.last().lat
        camera.lon = stops.last().lon
    }
    isRouting.value = false
}
