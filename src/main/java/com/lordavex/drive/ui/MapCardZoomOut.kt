package com.lordavex.drive.ui

import com.lordavex.drive.map.MapCamera

// Zoom out via MapCamera, no further than zoom 11.
internal class MapCardZoomOut(
    private val camera: MapCamera,
) : Function0<Unit> {
    override fun invoke() {
        // Zoom 12 becomes 11 and 11 stays 11; anything lower rises to 11.
        camera.zoom = (camera.zoom - 1).coerceAtLeast(11)
    }
}
