package com.lordavex.drive.map

/** A point on a route or a stop: latitude and longitude in degrees. */
data class RoutePoint(val lat: Double, val lon: Double)
