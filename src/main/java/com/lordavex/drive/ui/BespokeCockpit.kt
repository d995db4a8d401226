package com.lordavex.drive.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.min
import kotlin.ranges.coerceAtMost

fun buildChamferPath(size: Size, cut: Float): Path {
    // Capping the cut at 0.34 of the shorter side keeps the two cuts on one edge from crossing,
    // since 2 × 0.34 < 1. Example: 100 × 60 with cut 30 gives c = 20.4.
    val c = cut.coerceAtMost(min(size.width, size.height) * 0.34f)
    return Path().apply {
        moveTo(c, 0f)
        lineTo(size.width - c, 0f)
        lineTo(size.width, c)
        lineTo(size.width, size.height - c)
        lineTo(size.width - c, size.height)
        lineTo(c, size.height)
        lineTo(0f, size.height - c)
        lineTo(0f, c)
        close()
    }
}

fun buildHexagonPath(size: Size): Path =
    Path().apply {
        // Pointy-top hexagon: side vertices at a quarter and three quarters of the height.
        moveTo(size.width * 0.5f, 0f)
        lineTo(size.width, size.height * 0.25f)
        lineTo(size.width, size.height * 0.75f)
        lineTo(size.width * 0.5f, size.height)
        lineTo(0f, size.height * 0.75f)
        lineTo(0f, size.height * 0.25f)
        close()
    }

/** Chamfered glass pod with corner brackets. */
@Composable
fun ChamferPod(
    modifier: Modifier = Modifier,
    cutDp: Dp = 22.dp,
    accentGlow: Boolean = false,
    content: @Composable BoxScope.() -> Unit,
) {
    val amni = LocalAmni.current
    // Keyed on cutDp, so the shape is rebuilt only when the cut changes.
    val shape = remember(cutDp) { ChamferPolygonShape(cutDp) }
    val density = LocalDensity.current
    val cutPx = with(density) { cutDp.toPx() }
    val stroke = with(density) { 1.3.dp.toPx() }
    val bracketPx = with(density) { 2.4.dp.toPx() }
    val grad = Brush.verticalGradient(listOf(amni.glassA, amni.glassB))
    Box(
        modifier
            .clip(shape)
            .background(grad, shape)
    ) {
        // Content goes first so the outline and brackets draw over it.
        content()
        Canvas(Modifier.fillMaxSize()) {
            drawPath(
                buildChamferPath(size, cutPx),
                color = if (accentGlow) {
                    amni.acc.copy(alpha = 0.65f)
                } else {
                    amni.line2.copy(alpha = 0.72f)
                },
                style = Stroke(width = stroke),
            )
            // Same clamp as in buildChamferPath, so the brackets sit on the drawn outline; change
            // both together.
            val c = cutPx.coerceAtMost(min(size.width, size.height) * 0.34f)
            // Each bracket runs 1.75c from its corner along both edges: with c = 20.4, arm = 15.3
            // and the ends sit 35.7 in.
            val arm = 0.75f * c
            // Bracket along each chamfered corner, extending by `arm` on both edges
            val p = Path().apply {
                // Each moveTo opens a separate subpath, so no stroke joins one corner bracket to
                // the next.
                moveTo(0f, c + arm)
                lineTo(0f, c)
                lineTo(c, 0f)
                lineTo(c + arm, 0f)

                moveTo(size.width - c - arm, 0f)
                lineTo(size.width - c, 0f)
                lineTo(size.width, c)
                lineTo(size.width, c + arm)

                moveTo(size.width, size.height - c - arm)
                lineTo(size.width, size.height - c)
                lineTo(size.width - c, size.height)
                lineTo(size.width - c - arm, size.height)

                moveTo(c + arm, size.height)
                lineTo(c, size.height)
                lineTo(0f, size.height - c)
                lineTo(0f, size.height - c - arm)
            }
            drawPath(
                p,
                color = amni.acc.copy(alpha = 0.85f),
                style = Stroke(width = bracketPx, cap = StrokeCap.Round),
            )
        }
    }
}
