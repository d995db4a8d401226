package com.lordavex.drive.ui

import android.location.Location

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.lordavex.drive.aa.AaNavState
import com.lordavex.drive.config.DriveConfig
import com.lordavex.drive.map.OsrmRouting
import com.lordavex.drive.map.RoutePoint
import com.lordavex.drive.map.RouteResult
import com.lordavex.drive.map.TurnGuidance
import com.lordavex.drive.map.VoiceGuide

/**
 * Off-route detection: if the driver has strayed more than 60 m from the active route, count it up;
 * after 3 consecutive off ticks (and more than 15 s since the last reroute), announce the reroute and
 * fetch a fresh route from the car's current position through the remaining stops.
 */
internal suspend fun checkReroute(
    loc: Location?,
    stops: SnapshotStateList<RoutePoint>,
    voice: VoiceGuide,
    cfg: DriveConfig,
    route: MutableState<RouteResult?>,
    routing: MutableState<Boolean>,
    offCount: MutableState<Int>,
    lastRerouteAt: MutableState<Long>,
) {
    val r = route.value ?: return
    loc ?: return
    // Skipping while a fetch is in flight stops overlapping reroutes; routing is true for the
    // whole request below.
    if (stops.isEmpty() || routing.value) return
    val dist = TurnGuidance.distToRouteM(r.points, loc.latitude, loc.longitude)
    // Any on-route tick resets the count, so the three off ticks must be consecutive.
    offCount.value = if (dist > 60.0) offCount.value + 1 else 0
    val now = System.currentTimeMillis()
    if (offCount.value >= 3 && now - lastRerouteAt.value > 15_000L) {
        lastRerouteAt.value = now; offCount.value = 0
        voice.say("Rerouting", cfg.voiceNav)
        routing.value = true
        // The car's position becomes the new origin ahead of the remaining stops; two stops give a
        // three-point request.
        val pts = listOf(RoutePoint(loc.latitude, loc.longitude)) + stops.toList()
        route.value = OsrmRouting.route(pts)
        AaNavState.route = route.value; routing.value = false
    }
}
