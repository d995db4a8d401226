package com.lordavex.drive.ui

import com.lordavex.drive.map.MapCamera

// Heading-up switch: when on, the map is no longer north-up.
internal class SetNorthUp(
    private val camera: MapCamera,
) : Function1<Boolean, Unit> {
    override fun invoke(on: Boolean) {
        // This inverts the switch: heading-up on gives northUp false, off gives true.
        camera.northUp = (on xor true)
    }
}
