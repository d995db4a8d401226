/*
 * Paints a compass dial that fills the canvas: a radial-gradient disc, a faint accent ring, 72
 * bearing ticks turned by the given bearing, and an accent triangle that stays at the top. All
 * geometry comes from the shorter canvas side and the canvas centre, so the dial stays circular
 * and centred on non-square canvases. The layers are drawn in order, so the triangle is painted
 * over the ticks.
 */
package com.lordavex.drive.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

internal class BespokeCircularMapPodDial(
    private val palette: AmniPalette,
    private val bearing: Float,
) : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) = with(canvas) {
                val r = size.minDimension * 0.5f; val cx = size.width * 0.5f; val cy = size.height * 0.5f
                drawCircle(brush = Brush.radialGradient(listOf(palette.panel2, palette.panel, palette.bg)), radius = r, center = Offset(cx, cy))
                // accent inner ring
                drawCircle(
                    palette.acc.copy(alpha = 0.55f),
                    radius = r - 1.5.dp.toPx(),
                    center = Offset(cx, cy),
                    style = Stroke(2.dp.toPx()),
                )
                // 72 bearing ticks @ 5° — majors every 90°, sub-majors every 30°
                val tickR = r - 4.dp.toPx()
                // Ticks end 4dp inside the edge, which keeps them clear of the accent ring that
                // spans roughly 0.5dp to 2.5dp inside the rim.
                for (i in 0 until 72) {
                    // The angle is in radians, clockwise from the +x axis because screen y grows
                    // downward; the -90 puts tick 0 at the top when bearing is 0, and bearing 90
                    // moves it to -180 degrees, the left edge.
                    val a = (i * 5f - bearing - 90f) * (PI.toFloat() / 180f)
                    // Majors are indices 0, 18, 36 and 54; sub-majors are the other multiples of
                    // 6, such as 6, 12 and 24, giving every 30 degrees.
                    val major = (i % 18) == 0          // 0/90/180/270
                    val sub = !major && (i % 6) == 0
                    val tl = when {
                        major -> 8.dp.toPx(); sub -> 5.5.dp.toPx(); else -> 3.dp.toPx()
                    }
                    val col = when {
                        // This case comes before major, so the north tick gets the accent instead
                        // of the ink colour.
                        i == 0 -> palette.acc          // north tick in accent
                        major -> palette.ink.copy(alpha = 0.85f)
                        sub -> palette.soft.copy(alpha = 0.55f)
                        else -> palette.dim.copy(alpha = 0.32f)
                    }
                    val wPx = (if (major) 2.2f else if (sub) 1.3f else 0.9f).dp.toPx()
                    drawLine(
                        col,
                        Offset(cx + cos(a) * (tickR - tl), cy + sin(a) * (tickR - tl)),
                        Offset(cx + cos(a) * tickR, cy + sin(a) * tickR),
                        wPx,
                        cap = StrokeCap.Round,
                    )
                }
                // fixed heading pointer (upward triangle) — the ticks rotate with the
                // bearing while the pointer stays put
                val tri = Path().apply {
                    // The apex sits 13dp inside the rim on the centre line, and the base corners
                    // sit 4dp inside it, 5dp to either side, so the shape overlaps the 4dp to 12dp
                    // band used by the major ticks.
                    moveTo(cx, cy - r + 13.dp.toPx())
                    lineTo(cx - 5.dp.toPx(), cy - r + 4.dp.toPx())
                    lineTo(cx + 5.dp.toPx(), cy - r + 4.dp.toPx())
                    close()
                }
                drawPath(tri, palette.acc)

    }
}
