/*
 * Re-center action like MapCardFollow: turns camera follow mode back on.
 */
package com.lordavex.drive.ui

import com.lordavex.drive.map.MapCamera

internal class MapCardFollowAlt(
    private val camera: MapCamera,
) : Function0<Unit> {
    override fun invoke() {
        camera.follow = true
    }
}
