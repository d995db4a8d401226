/*
 * Writes basemap index 2 into the shared camera; the sibling actions write 0 and 1.
 */
package com.lordavex.drive.ui

import com.lordavex.drive.map.MapCamera

// Basemap selection.
internal class SetSatelliteBasemap(
    private val camera: MapCamera,
) : Function0<Unit> {
    override fun invoke() {
        camera.basemap = 2
    }
}
