/*
 * Draws the dial: a faint gold arc with five dots that slide with pos, then one clickable text
 * tile per child of node, placed on a circle of radius rarm. Each tile's angle comes from its
 * wrapped index distance to pos times rstep, so tiles and dots move together while pos animates,
 * and the tile at cur is drawn bold in gold.
 */
package com.lordavex.drive.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * rarm is a pixel length used for both the arc radius and the tile offsets, while gap is in dp.
 */
internal class DashDialTileContent(
    private val px: Density,
    private val n: Int,
    private val gap: Float,
    private val rstep: Float,
    private val node: Dial,
    private val rarm: Float,
    private val pos: Animatable<Float, AnimationVector1D>,
    private val cur: Int,
    private val look: DashLook,
    private val toward: (Int) -> Unit,
) {
    @Composable
    fun invoke(scope: BoxWithConstraintsScope) {
        val fh = with(px) { scope.maxHeight.toPx() }
        // Each tile gets a 1/n share of the width less gap: 400 dp over 4 with a gap of 8 gives 92
        // dp.
        val cellDp = scope.maxWidth / n - gap.dp
        val stepRad = rstep
        // Step in degrees for the arc: an rstep of 0.5 rad is about 28.6 degrees.
        val deg = 180f * stepRad / PI.toFloat()
        Canvas(Modifier.fillMaxSize()) {
            // the arc the tiles turn on, pivoting rarm below the middle of the row
            val xc = size.width / 2f
            // The centre lies rarm below the middle, so the circle's top passes through the row's
            // middle.
            val cy = fh / 2f + rarm
            // Sweeps two steps each side of straight up, since -90 degrees is the top: a deg of 30
            // runs from -150 to -30.
            drawArc(
                Dash.gold,
                startAngle = -90f - deg * 2f,
                sweepAngle = deg * 4f,
                useCenter = false,
                topLeft = Offset(xc - rarm, cy - rarm),
                size = Size(rarm * 2f, rarm * 2f),
                alpha = 0.3f,
                style = Stroke(width = 2.dp.toPx()),
            )
            // Part of pos past the nearest whole step, in -0.5..0.5: pos 2.3 gives 0.3, and pos
            // 2.7 gives -0.3.
            val phase = pos.value - pos.value.roundToInt()
            for (k in -2..2) {
                // Dots sit at whole steps minus phase, so they slide against pos and repeat every
                // step.
                val a = (k - phase) * stepRad
                drawCircle(Dash.gold, 3.dp.toPx(), Offset(xc + rarm * sin(a), cy - rarm * cos(a)), alpha = 0.5f)
            }
        }

        node.kids.forEachIndexed { i, c ->
            val d = wrap(i - pos.value, n)
            val a = d * stepRad
            val isCurrent = i == cur
            // Keyed on the angle, so a new offset object is built only when the tile moves.
            val o = remember(rarm, a) { DashDialTileOffset(rarm, a) }
            val l = remember(a, stepRad) { DashDialTileLayer(a, stepRad) }
            val onTileClick = remember(toward, i) { DashDialTileClick(toward, i) }
            Box(
                with(scope) { Modifier.align(Alignment.TopCenter) }
                    .width(cellDp)
                    .height(look.target)
                    .offset(o)
                    .graphicsLayer(l)
                    .clickable(onClick = onTileClick)
                    .testTag("dial_" + c.slot.name.lowercase(Locale.ROOT)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    c.slot.name,
                    color = if (isCurrent) Dash.gold else Dash.soft,
                    fontSize = 15.sp,
                    fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.SemiBold,
                    fontFamily = Dash.sans,
                    letterSpacing = 2.sp,
                )
            }
        }
    }
}

/** Places a tile on the circle of radius [arm] at angle [a] (radians) from the top. */
internal class DashDialTileOffset(
    private val arm: Float,
    private val a: Float,
) : (Density) -> IntOffset {
    /**
     * Position relative to the circle's top: arm 100 with a = pi/2 gives (100, 100), and a = 0
     * gives (0, 0).
     */
    override fun invoke(density: Density): IntOffset =
        IntOffset((arm * sin(a)).roundToInt(), (arm * (1f - cos(a))).roundToInt())
}

/** Turns a tile by its angle [a] and fades it with its distance in steps from the front. */
internal class DashDialTileLayer(
    private val a: Float,
    private val step: Float,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        val d = a / step
        graphicsLayer.rotationZ = a * 180f / PI.toFloat()
        // Fades by 0.55 per step out to one step, then faster down to zero at 1.5: d 0 gives 1, d
        // 1 gives 0.45, d 1.2 gives 0.27.
        graphicsLayer.alpha = if (abs(d) <= 1f) 1f - abs(d) * 0.55f else ((1.5f - abs(d)) * 0.9f).coerceAtLeast(0f)
    }
}
