/*
 * Bundles a route's points, per-segment speeds, distance, duration and turn steps, which default
 * to empty.
 */
package com.lordavex.drive.map

data class RouteResult(
    val points: List<RoutePoint>,
    val segmentSpeeds: List<Double>,
    val distanceM: Double,
    val durationS: Double,
    // turn-by-turn steps
    val steps: List<RouteStep> = emptyList(),
)
