package com.lordavex.drive.ui

import com.lordavex.drive.map.MapCamera

// Re-center: return to follow mode.
internal class MapCardFollow(
    private val camera: MapCamera,
) : Function0<Unit> {
    override fun invoke() {
        // Only follow is set; zoom, tilt and heading stay as they are.
        camera.follow = true
    }
}
