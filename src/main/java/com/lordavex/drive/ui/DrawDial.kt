/*
 * Draws a dial around a pivot below the horizontal centre: two fixed gold arcs at the top, and
 * ticks that turn with pos. Tick t sits t * step / 7 − pos * step radians from straight up, so a
 * whole pos puts a major tick at the top.
 */
package com.lordavex.drive.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

// the gold tick wheel drawn around the arm pivot
internal class DrawDial(
    private val rh: Float,
    private val rarm: Float,
    private val deg: Float,
    private val step: Float,
    private val pos: Animatable<Float, AnimationVector1D>,
) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) = with(drawScope) {
        // the pivot lies one arm length below the top of the wheel
        val pivot = Offset(size.width / 2f, rh * 0.86f + rarm)
        val arm = rarm
        val stroke = 1.5.dp.toPx()
        // faint background arc
        drawArc(
            color = Dash.gold.copy(alpha = 0.75f),
            startAngle = -150f,
            sweepAngle = 120f,
            useCenter = false,
            topLeft = Offset(pivot.x - arm, pivot.y - arm),
            size = Size(arm * 2, arm * 2),
            style = Stroke(width = stroke),
        )
        // thicker arc of width deg, centred at the top
        drawArc(
            color = Dash.gold,
            startAngle = -90f - deg / 2,
            sweepAngle = deg,
            useCenter = false,
            topLeft = Offset(pivot.x - arm, pivot.y - arm),
            size = Size(arm * 2, arm * 2),
            style = Stroke(width = stroke * 3f),
        )
        // ticks every step / 7 relative to the current position, a major one every seventh
        val fiber = step / 7f
        // near is the current rotation in radians; the tick angles below use radians, while
        // drawArc above takes degrees.
        val near = pos.value * step
        // Starts at the tick whose angle is at or just below −1.2 radians, and last adds enough
        // ticks to span 2.4 radians plus one, so only ticks near the top are drawn.
        var t = floor((near - 1.2f) / fiber).toInt()
        val last = t + (2.4f / fiber).toInt() + 1
        while (t <= last) {
            // Angle 0 points straight up from the pivot and positive angles lean right, since x
            // adds sin and y subtracts cos.
            val a = t * fiber - near
            // Every seventh index is major, negative ones included, e.g. −7, 0 and 7.
            val major = Math.floorMod(t, 7) == 0
            val len = if (major) 12.dp.toPx() else 6.dp.toPx()
            drawLine(
                color = if (major) Dash.gold.copy(alpha = 0.9f) else
                    Dash.gold.copy(alpha = 0.35f),
                start = Offset(
                    pivot.x + arm * sin(a), pivot.y - arm * cos(a),
                ),
                end = Offset(
                    pivot.x + (arm + len) * sin(a),
                    pivot.y - (arm + len) * cos(a),
                ),
                strokeWidth = if (major) stroke else stroke * 0.7f,
            )
            t++
        }
    }
}
