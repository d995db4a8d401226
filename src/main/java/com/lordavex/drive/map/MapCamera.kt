/*
 * Holds the map camera position, zoom and display flags as Compose snapshot state, so readers
 * recompose on change; zoom starts at 16 with follow and tilt on.
 */
package com.lordavex.drive.map

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Reactive map camera state. */
class MapCamera(
    lat: Double,
    lon: Double,
) {
    var lat    by mutableDoubleStateOf(lat)
    var lon    by mutableDoubleStateOf(lon)
    var zoom   by mutableIntStateOf(16)
    var follow by mutableStateOf(true)
    var northUp by mutableStateOf(false)
    var tilt   by mutableStateOf(true)
    var basemap by mutableIntStateOf(0)
}
