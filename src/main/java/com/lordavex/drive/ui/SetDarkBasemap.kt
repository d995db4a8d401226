/*
 * Writes basemap index 0 into the shared camera; the sibling actions write 1 and 2.
 */
package com.lordavex.drive.ui

import com.lordavex.drive.map.MapCamera

// Basemap selection.
internal class SetDarkBasemap(
    private val camera: MapCamera,
) : Function0<Unit> {
    override fun invoke() {
        camera.basemap = 0
    }
}
