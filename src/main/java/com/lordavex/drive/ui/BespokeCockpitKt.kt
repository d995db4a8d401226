/*
 * Draws a circular speedometer: a 240-degree track arc with a cyan arc filled in proportion to the
 * speed clamped to 0–140, plus five tick marks that light up to that speed. A centered readout
 * shows the raw speed and, when a route is given, its ETA in minutes. The available space sets the
 * dial size, and small dials get smaller text.
 */
package com.lordavex.drive.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordavex.drive.map.RouteResult
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

@Composable
fun CircularSpeedChrono(speedMph: Int, route: RouteResult?, modifier: Modifier = Modifier) {
  val p = LocalAmni.current
  BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
    // Dial fills the smaller side with a small inset, never below 86dp; small dials use compact text.
    val dial = (minOf(maxWidth, maxHeight) - 2.dp).coerceAtLeast(86.dp)
    val compact = dial < 124.dp
    Box(Modifier.size(dial), contentAlignment = Alignment.Center) {
      Canvas(Modifier.fillMaxSize()) {
        val stroke = 11.dp.toPx()
        // Subtracting the stroke width keeps the round-capped arc stroke inside the canvas instead
        // of clipping at the edges.
        val diameter = size.minDimension - stroke
        val speed = speedMph.coerceIn(0, 140)
        // Example: 70 mph gives 240 * 70 / 140 = 120 degrees, half the track.
        val sweep = 240f * speed / 140f
        val topLeft = Offset((size.width - diameter) / 2f, (size.height - diameter) / 2f)
        val arcSize = Size(diameter, diameter)
        // A start of 150 degrees, measured clockwise from three o'clock, with a 240-degree sweep
        // leaves the 120-degree gap centered at the bottom.
        drawArc(p.panel2, 150f, 240f, false, topLeft, arcSize, style = Stroke(width = stroke, cap = StrokeCap.Round))
        drawArc(Color(0xFF3DDCFF), 150f, sweep, false, topLeft, arcSize, style = Stroke(width = stroke, cap = StrokeCap.Round))
        listOf(0, 35, 70, 105, 140).forEach { value ->
          val angle = Math.PI * (150f + 240f * value / 140f) / 180.0
          val inner = Offset(center.x + cos(angle).toFloat() * (diameter / 2f - stroke * 1.45f), center.y + sin(angle).toFloat() * (diameter / 2f - stroke * 1.45f))
          val outer = Offset(center.x + cos(angle).toFloat() * (diameter / 2f + stroke * .15f), center.y + sin(angle).toFloat() * (diameter / 2f + stroke * .15f))
          // Because the comparison uses the clamped speed, the zero tick is always lit.
          drawLine(if (value <= speed) Color(0xFF3DDCFF) else p.dim, inner, outer, 2.4.dp.toPx(), StrokeCap.Round)
        }
      }
      Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // This shows the unclamped speedMph, so 150 reads "150" while the arc stays full.
        Text(speedMph.toString(), color = p.ink, fontSize = if (compact) 20.sp else 28.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        Text(
          if (route != null) "${(route.durationS / 60).roundToInt()}m ETA" else "MPH",
          color = p.acc,
          fontSize = if (compact) 8.5.sp else 10.sp,
          fontWeight = FontWeight.Bold,
          fontFamily = FontFamily.Monospace,
        )
      }
    }
  }
}
