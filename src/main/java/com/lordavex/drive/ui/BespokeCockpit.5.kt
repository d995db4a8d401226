package com.lordavex.drive.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordavex.drive.weather.WeatherNow

// Circular weather dial: sizes itself to the space it is given and shows the
// emoji, temperature and label of the current weather.
@Composable
fun CircularWeatherDial(now: WeatherNow?, modifier: Modifier = Modifier) {
    val p = LocalAmni.current
    BoxWithConstraints(modifier, Alignment.Center) {
        // Takes the smaller side less 2dp, which leaves 1dp each side for the half of the stroke
        // drawn outside the circle's edge. For 200×150dp this gives 148dp. Below 88dp of space the
        // dial stays at 86dp and overflows.
        val dialSize = (minOf(maxWidth, maxHeight) - 2.dp).coerceAtLeast(86.dp)
        // Small dials use smaller text and drop the label line.
        val compact = dialSize < 124.dp
        Box(Modifier.size(dialSize), contentAlignment = Alignment.Center) {
            Canvas(Modifier.fillMaxSize()) {
                drawCircle(color = p.soft, style = Stroke(width = 2.dp.toPx()))
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // A null reading shows placeholder emoji, "--°" and "GPS WX" instead of values.
                Text(now?.emoji ?: "🌤️", fontSize = if (compact) 16.sp else 22.sp)
                Text(
                    "${now?.tempF ?: "--"}°",
                    color = p.ink,
                    fontWeight = FontWeight.Bold,
                    fontSize = if (compact) 16.sp else 21.sp,
                    fontFamily = FontFamily.Monospace
                )
                if (!compact) {
                    // Capped at 70% of the dial width (105dp on a 150dp dial), so the ellipsised
                    // label stays inside the ring.
                    Text(
                        now?.label ?: "GPS WX",
                        color = p.soft,
                        fontSize = 9.5.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.widthIn(max = dialSize * .70f)
                    )
                }
            }
        }
    }
}
