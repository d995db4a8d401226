/*
 * Draws moving rain, thunder, snow or hail particles on a Canvas, and draws nothing for any other
 * Wx value. A LaunchedEffect writes each frame's timestamp into one long state, and the Canvas
 * reads that state. Each particle's start point, size and alpha come from integer hashes of its
 * index. Its position is that start plus speed times elapsed seconds, wrapped with modulo, so no
 * per-particle state is kept. Calm mode halves the particle count and slows snow and rain.
 */
package com.lordavex.drive.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp
import com.lordavex.drive.weather.Wx
import kotlinx.coroutines.isActive
import kotlin.math.sin

/**
 * Weather particle layer. Pure Canvas overlay driven by one shared, purely
 * time-based animation.
 */
@Composable
fun WeatherLayer(wx: Wx, calm: Boolean, modifier: Modifier = Modifier) {
    if (wx != Wx.RAIN && wx != Wx.THUNDER && wx != Wx.SNOW && wx != Wx.HAIL) return
    val t = remember { mutableLongStateOf(0L) }
    // Keyed on wx, so the frame loop restarts when the weather changes; reading t inside the
    // Canvas makes each new timestamp trigger a redraw.
    LaunchedEffect(wx) {
        while (isActive) {
            withFrameNanos { t.longValue = it }
        }
    }
    Canvas(modifier) {
        val time = t.longValue / 1_000_000_000.0
        val w = size.width
        val h = size.height
        val count = if (wx == Wx.SNOW) 70 else 110
        // Snow uses 70 particles and the others 110; calm halves these to 35 or 55.
        val n = count / (if (calm) 2 else 1)
        val dens = density
        val rainColor = Color(0xFFA8C6E8)
        for (i in 0 until n) {
            // smooth hash for this streak (stable per index)
            val seed = i.toLong()
            // Each hash is non-negative and below 1000, so x0 and y0 fall in [0, 1), and h3 scales
            // size and alpha.
            val h1 = ((2654435761L * seed) ushr 8) % 1000
            val h2 = (((40503L * seed + 977L) * 65537L) ushr 6) % 1000
            val h3 = ((seed * 97L + 13L) * 8191L ushr 4) % 1000
            val x0 = (h2 / 1000f)
            val y0 = (h1 / 1000f)
            when (wx) {
                Wx.SNOW -> {
                    val sp = (30f + x0 * 40f) * (if (calm) 0.6f else 1f)
                    val drift = sin(time * 0.7 + (i).toDouble()).toFloat() * 24f
                    var fy = ((y0 * h + sp * time) % (h + 20.0)).toFloat() - 10f
                    // Adding w before the modulo keeps fx non-negative while w exceeds 24 px,
                    // since drift never drops below -24.
                    val fx = (x0 * w + drift + w) % w
                    drawCircle(color = Color.White.copy(alpha = 0.18f + (h3 / 1000f) * 0.25f), radius = 1.5.dp.toPx() + (h3 / 1000f) * 2.dp.toPx(), center = Offset(fx, fy))
                }
                Wx.HAIL -> {
                    val dist = (600f + x0 * 300f) * time
                    val py = ((y0 * h + dist) % (h + 30.0)).toFloat() - 15f
                    val px = ((x0 * w + dist * 0.15) % w).toFloat()
                    drawCircle(color = Color(0xFFDCEAFF).copy(alpha = 0.25f + (h3 / 1000f) * 0.3f), radius = 1.dp.toPx() + (h3 / 1000f) * 1.5.dp.toPx(), center = Offset(px, py))
                }
                else -> { // RAIN / THUNDER
                    val sp = (500f + x0 * 350f) * (if (calm) 0.7f else 1f)
                    val len = 24f + (h3 / 1000f) * 60f
                    val adv = dens * len
                    // Wrapping over h + 2*adv and then subtracting adv lets a streak start fully
                    // above the top edge and leave fully below the bottom edge; for example, len
                    // 24 at density 2 gives adv 48.
                    val py = ((y0 * h + sp * time) % (h + adv * 2.0)).toFloat() - adv
                    val px = ((x0 * w + sp * time * 0.36) % w).toFloat()
                    drawLine(
                        color = rainColor.copy(alpha = 0.04f + (h3 / 1000f) * 0.08f),
                        start = Offset(px, py),
                        end = Offset(px + 0.36f * adv, py + 0.93f * adv),
                        strokeWidth = (0.8f + (h3 / 1000f)) * dens,
                        cap = StrokeCap.Round
                    )
                }
            }
        }
        // Lightning flash for thunder
        if (wx == Wx.THUNDER && !calm && (time % 6.5) < 0.12) {
            // The flash shows for the first 0.12 s of each 6.5 s cycle, and only when calm is
            // false.
            drawRect(Color(0xFFFFF0C0).copy(alpha = 0.05f))
        }
    }
}
