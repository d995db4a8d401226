/*
 * Draws the media pod's face: a gradient disc, a thin rim ring, a rounded accent arc whose length
 * and opacity show the play state, and four faint hub rings. Sizes come from the shorter canvas
 * side, so the pod stays circular on any canvas.
 */
package com.lordavex.drive.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

internal class BespokeCircularMediaPodPlayingRing(
    private val palette: AmniPalette,
    private val playing: Boolean,
) : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) = with(canvas) {
                // Accent arc near the rim: full strength and longer when playing, faded and shorter when idle.
                val r = size.minDimension * 0.5f; val cx = size.width * 0.5f; val cy = size.height * 0.5f
                drawCircle(brush = Brush.radialGradient(listOf(palette.panel2, palette.panel, palette.bg)), radius = r, center = Offset(cx, cy))
                drawCircle(palette.line2.copy(alpha = 0.65f), radius = r - 1.5.dp.toPx(), center = Offset(cx, cy), style = Stroke(1.6f.dp.toPx()))
                val arcColor = if (playing) palette.acc else palette.acc.copy(alpha = 0.35f)
                // Angles run clockwise from +x with y downward, and 135 is the lower left. A 270
                // sweep ends at 45 on the lower right, leaving a 90-degree gap at the bottom; a
                // 190 sweep ends at 325, just above the right.
                val sweep = if (playing) 270f else 190f
                // The inset is in dp and is converted at each use; the arc's bounds are the disc
                // shrunk to a radius of r - 5dp.
                val inset = 5f
                drawArc(arcColor, startAngle = 135f, sweepAngle = sweep, useCenter = false,
                    topLeft = Offset(cx - r + inset.dp.toPx(), cy - r + inset.dp.toPx()),
                    size = androidx.compose.ui.geometry.Size((r - inset.dp.toPx()) * 2f, (r - inset.dp.toPx()) * 2f),
                    style = Stroke(2.8f.dp.toPx(), cap = StrokeCap.Round))
                // Subtle inner rings around the hub.
                for (i in 1..4) {
                    // Radii run from 0.53r to 0.80r in steps of 0.09r; for example, r = 100px
                    // gives 53, 62, 71 and 80px.
                    val rr = r * (0.44f + i * 0.09f)
                    drawCircle(palette.hairline.copy(alpha = 0.22f), radius = rr, center = Offset(cx, cy), style = Stroke(0.9f.dp.toPx()))
                }

    }
}
