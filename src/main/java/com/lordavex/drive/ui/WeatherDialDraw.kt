/*
 * Paints a static dial background into a DrawScope: a radial-gradient disc, a thin inner ring and
 * a translucent gold arc. Nothing except the palette and the canvas size affects the result.
 */
package com.lordavex.drive.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/** Weather dial face: gradient disc, hairline ring and a gold arc. */
private class WeatherDialDraw(private val p: AmniPalette) : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        with(canvas) {
            // The radius is half the shorter side, and the circles use the draw scope's default
            // center.
            val cx = canvas.size.minDimension / 2f
            canvas.drawCircle(Brush.radialGradient(listOf(p.panel2, p.panel)), cx)
            canvas.drawCircle(
                p.hairline, cx - 1.dp.toPx(), style = Stroke(width = 1.2.dp.toPx()),
            )
            // open gold arc across the top
            val stroke = 3.dp.toPx()
            val inset = 6.dp.toPx()
            // The arc starts at 195° and sweeps 150° to end at 345°. In Compose angles 270° points
            // up, so the arc sits symmetrically across the top of the dial.
            canvas.drawArc(
                color = p.gold.copy(alpha = 0.65f),
                startAngle = 195f, sweepAngle = 150f, useCenter = false,
                topLeft = Offset(inset, inset),
                size = Size(canvas.size.width - inset * 2, canvas.size.height - inset * 2),
                style = Stroke(width = stroke, cap = StrokeCap.Round),
            )
        }
    }
}
