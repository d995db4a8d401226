package com.lordavex.drive.map

// A single turn-by-turn instruction.
data class RouteStep(
    val type: String,      // maneuver type
    val modifier: String,  // maneuver modifier
    val name: String,      // road name
    val lat: Double,       // maneuver location
    val lon: Double,
    val distanceM: Double,
)
