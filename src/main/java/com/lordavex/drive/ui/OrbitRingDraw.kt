/*
 * Draws three concentric circles into a DrawScope: a filled disc first, then two stroked rings
 * painted over it.
 */
package com.lordavex.drive.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * The orbit ring: wheel-bed disc + accent bezel + hairline orbit track.
 */
class OrbitRingDraw(private val p: AmniPalette, private val orbitPx: Float) : (DrawScope) -> Unit {
    override fun invoke(ds: DrawScope) = with(ds) {
        // Half the smaller side keeps the disc inside a non-square canvas; for example, 300x200 px
        // gives a radius of 100 px.
        val rr = size.minDimension * 0.5f
        drawCircle(
            brush = Brush.radialGradient(listOf(p.panel2.copy(alpha = 0.7f), p.bg.copy(alpha = 0.2f))),
            radius = rr,
        )
        // The 3 dp inset keeps the 1.6 dp stroke, centred on its radius, inside the disc edge.
        drawCircle(
            color = p.acc.copy(alpha = 0.45f),
            radius = rr - 3.dp.toPx(),
            style = Stroke(width = 1.6f.dp.toPx()),
        )
        drawCircle(
            color = p.hairline,
            radius = orbitPx,
            style = Stroke(width = 1.2f.dp.toPx()),
        )
    }
}
