package com.lordavex.drive.ui

import com.lordavex.drive.map.MapCamera

// Zoom in via MapCamera, no further than zoom 17.
internal class MapCardZoomIn(
    private val camera: MapCamera,
) : Function0<Unit> {
    override fun invoke() {
        // Zoom 16 becomes 17 and 17 stays 17; anything higher drops to 17.
        camera.zoom = (camera.zoom + 1).coerceAtMost(17)
    }
}
