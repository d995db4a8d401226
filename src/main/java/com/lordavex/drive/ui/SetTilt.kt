/*
 * Switch handler that writes the boolean straight into the camera's tilt flag.
 */
package com.lordavex.drive.ui

import com.lordavex.drive.map.MapCamera

internal class SetTilt(
    private val camera: MapCamera,
) : Function1<Boolean, Unit> {
    override fun invoke(on: Boolean) {
        camera.tilt = on
    }
}
