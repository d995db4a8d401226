package com.lordavex.drive.ui

import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot
import com.lordavex.drive.launcher.CarEmbed
import kotlin.math.roundToInt

// Reports the map surface bounds in root coordinates as [left, top, right, bottom].
internal object AmniMapSurfaceArea : (LayoutCoordinates) -> Unit {
    /**
     * Edges are rounded after adding the size: x 10.4 and width 100 give left 10, right 110.
     */
    override fun invoke(coords: LayoutCoordinates) {
        val p = coords.positionInRoot()
        CarEmbed.area(intArrayOf(
            p.x.roundToInt(), p.y.roundToInt(),
            (p.x + coords.size.width).roundToInt(),
            (p.y + coords.size.height).roundToInt()))
    }
}
