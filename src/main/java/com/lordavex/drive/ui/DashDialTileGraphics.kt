/*
 * Rotates and fades one tile d steps from the front, turning it d times deg degrees about a pivot
 * below it.
 */
package com.lordavex.drive.ui

import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin
import kotlin.math.abs
import kotlin.ranges.coerceAtLeast

internal class DashDialTileGraphics(
    private val arm: Float,
    private val fh: Float,
    private val d: Float,
    private val deg: Float,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // The y fraction puts the pivot arm pixels below centre when the layer is fh tall.
        graphicsLayer.transformOrigin = TransformOrigin(0.5f, arm / fh + 0.5f)
        graphicsLayer.rotationZ = d * deg
        graphicsLayer.alpha = if (abs(d) <= 1f) 1f - abs(d) * 0.55f else ((1.5f - abs(d)) * 0.9f).coerceAtLeast(0f)
    }
}
