/*
 * Turns a laid-out composable's position and size into a rectangle in root pixels and sends it to
 * one of two targets.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot
import com.lordavex.drive.launcher.CarApps
import com.lordavex.drive.launcher.CarMirror
import kotlin.math.roundToInt

internal class MediaTileAreaListener(
    private val directReady: State<Boolean>,
    private val optInMirror: MutableState<Boolean>
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coords: LayoutCoordinates) {
        val p = coords.positionInRoot()
        val s = coords.size
        // left, top, right, bottom in root coordinates
        val rect = intArrayOf(
            p.x.roundToInt(),
            p.y.roundToInt(),
            (p.x + s.width).roundToInt(),
            (p.y + s.height).roundToInt()
        )
        // Direct readiness comes first: when it is true, the rectangle goes to CarApps for media.
        // Otherwise it is stored in CarMirror.area only if mirroring is opted in, and nothing is
        // set when both flags are false.
        when {
            directReady.value -> CarApps.area("media", rect)
            optInMirror.value -> CarMirror.area = rect
        }
    }
}
