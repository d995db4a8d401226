package com.lordavex.drive.map

/** Et navngivet sted med koordinater. */
data class Place(val name: String, val detail: String, val lat: Double, val lon: Double)
