package com.lordavex.drive.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/** Ringed disc with an accent rim and the orbit guide track. */
private class RotaryPodRingDraw(private val p: AmniPalette, private val orbitPx: Float) :
    (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        with(canvas) {
            // The radius comes from the shorter side so the disc fits non-square canvases. All
            // circles use the default center.
            val cx = canvas.size.minDimension / 2f
            canvas.drawCircle(Brush.radialGradient(listOf(p.panel2, p.panel)), cx)
            // The 1.4dp stroke is centered 1.5dp in, so the rim's outer edge stays inside the
            // disc.
            canvas.drawCircle(p.acc.copy(alpha = 0.45f), cx - 1.5.dp.toPx(), style = Stroke(1.4.dp.toPx()))
            // single slim guide track at the orbit radius
            canvas.drawCircle(p.hairline, orbitPx, style = Stroke(1.dp.toPx()))
        }
    }
}
