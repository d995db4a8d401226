/*
 * Draws a round speed gauge into a DrawScope in layers: a gradient disc with a hairline rim, a dim
 * background arc, an accent arc proportional to speed, then a ring of ticks. Every layer uses the
 * same center and a radius taken from the canvas size.
 */
package com.lordavex.drive.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

/** Chronograph speed gauge: dial, track, speed arc (capped at 120 mph) and tick ring. */
private class SpeedChronoDraw(private val p: AmniPalette, private val speedMph: Int) :
    (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        with(canvas) {
            // cx is the radius of the largest circle that fits the canvas, and ccx/ccy give its
            // center.
            val cx = canvas.size.minDimension / 2f
            val ccx = canvas.size.width / 2f
            val ccy = canvas.size.height / 2f
            canvas.drawCircle(Brush.radialGradient(listOf(p.panel2, p.panel)), cx, Offset(ccx, ccy))
            canvas.drawCircle(
                p.hairline, cx - 1.dp.toPx(), Offset(ccx, ccy), style = Stroke(1.2.dp.toPx()),
            )
            // 240° gauge sweep starting at 150°
            val stroke = 4.dp.toPx()
            // The inset is larger than half the stroke width, so the stroked arc stays inside the
            // canvas.
            val inset = stroke + 2.dp.toPx()
            val start = 150f
            val sweep = 240f
            canvas.drawArc(
                p.line.copy(alpha = 0.45f), start, sweep, false,
                topLeft = Offset(inset, inset),
                size = Size(canvas.size.width - inset * 2, canvas.size.height - inset * 2),
                style = Stroke(stroke, cap = StrokeCap.Round),
            )
            // Speed is clamped to 0..120 before scaling. For example, 60 mph gives frac 0.5 and a
            // 120° accent sweep, while 200 mph fills all 240°.
            val frac = (speedMph.coerceIn(0, 120)) / 120f
            // The 6° floor keeps a visible nub at 0 mph instead of an empty arc.
            canvas.drawArc(
                p.acc, start, (sweep * frac).coerceAtLeast(6f), false,
                topLeft = Offset(inset, inset),
                size = Size(canvas.size.width - inset * 2, canvas.size.height - inset * 2),
                style = Stroke(stroke + 0.5.dp.toPx(), cap = StrokeCap.Round),
            )
            // tick ring
            for (i in 0..12) {
                // Thirteen ticks (i = 0..12) are spaced 20° apart from 150° to 390°, matching both
                // ends of the arc.
                val a = Math.toRadians((start + sweep * (i / 12f)).toDouble())
                val ro = cx - 11.dp.toPx()
                // Every third tick (i = 0, 3, 6, 9, 12) is major: longer, thicker and brighter.
                val big = i % 3 == 0
                val ri = ro - (if (big) 5.dp.toPx() else 2.8.dp.toPx())
                canvas.drawLine(
                    color = if (big) p.soft else p.dim.copy(alpha = 0.5f),
                    start = Offset(ccx + (ri * cos(a)).toFloat(), ccy + (ri * sin(a)).toFloat()),
                    end = Offset(ccx + (ro * cos(a)).toFloat(), ccy + (ro * sin(a)).toFloat()),
                    strokeWidth = if (big) 1.5.dp.toPx() else 1.dp.toPx(),
                )
            }
        }
    }
}
