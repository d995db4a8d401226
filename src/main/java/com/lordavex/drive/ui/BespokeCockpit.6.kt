package com.lordavex.drive.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordavex.drive.launcher.AppEntry
import java.util.Locale
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

@Composable
fun CircularRotaryAppsPod(
    allApps: List<AppEntry>,
    onQuickLaunch: (AppEntry) -> Unit,
    onOpenAllApps: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val p = LocalAmni.current
    val density = LocalDensity.current
    // Preferred apps first (matched by package name), then the rest, at most four.
    val picks = remember(allApps) {
        // Keys match anywhere in the package name, ignoring case. Each key takes its first hit,
        // and one app hitting several keys is kept once.
        val preferred = listOf("spotify", "youtube", "amniscient.map", "music", "netflix", "haven")
            .mapNotNull { key ->
                allApps.firstOrNull { it.packageName.contains(key, ignoreCase = true) }
            }
            .distinctBy { it.packageName }
        (preferred + allApps).distinctBy { it.packageName }.take(4)
    }
    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        // Smaller side minus 2dp, but never under 94dp, so a tiny container can be overflowed. A
        // 200×160dp box gives 158dp.
        val podSize = (minOf(maxWidth, maxHeight) - 2.dp).coerceAtLeast(94.dp)
        // A quarter of the pod, clamped to 26–42dp: 158dp gives 39.5dp.
        val bubble = (podSize * 0.25f).coerceIn(26.dp, 42.dp)
        // The dashed ring and the bubble centres share this radius, so the bubbles sit on the
        // ring.
        val radiusPx = with(density) { (podSize * 0.3f).toPx() }
        Box(Modifier.size(podSize), contentAlignment = Alignment.Center) {
            Canvas(Modifier.fillMaxSize()) {
                drawCircle(
                    color = p.acc.copy(alpha = 0.78f),
                    radius = radiusPx,
                    style = Stroke(
                        width = 1.9.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 5f), 0f),
                    ),
                )
                drawCircle(color = p.acc.copy(alpha = 0.30f), radius = radiusPx * 1.24f,
                    style = Stroke(width = 1.dp.toPx()))
            }
            // Degrees with y pointing down: picks 0–3 land upper-left, upper-right, lower-left,
            // lower-right. The factor below converts degrees to radians.
            val angles = floatArrayOf(-135f, -45f, 135f, 45f)
            picks.forEachIndexed { index, app ->
                val rad = (angles[index % 4] * 0.017453292f).toDouble()
                // Offsets are from the pod centre. With a 100px radius at -135°, dx = dy = -71.
                val dx = (cos(rad).toFloat() * radiusPx).roundToInt()
                val dy = (sin(rad).toFloat() * radiusPx).roundToInt()
                val icon = rememberAppIcon(app.packageName)
                Box(
                    Modifier
                        .offset { IntOffset(dx, dy) }
                        .size(bubble)
                        .shadow(4.dp, CircleShape)
                        .clip(CircleShape)
                        .background(p.panel)
                        .border(1.dp, p.acc.copy(alpha = 0.55f), CircleShape)
                        .clickable { onQuickLaunch(app) },
                    contentAlignment = Alignment.Center,
                ) {
                    // With no icon, the first letter of the label is shown. An empty label shows
                    // nothing.
                    if (icon != null) {
                        Image(
                            bitmap = icon,
                            contentDescription = app.label,
                            modifier = Modifier.size(bubble * 0.72f).clip(CircleShape),
                        )
                    } else {
                        // Locale.ROOT keeps the uppercase letter the same whatever the device
                        // language.
                        Text(
                            app.label.take(1).uppercase(Locale.ROOT),
                            color = p.acc,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
            // Declared last, so the all-apps button draws above the ring. It is 27% of the pod, at
            // least 28dp.
            Box(
                Modifier
                    .size((podSize * 0.27f).coerceAtLeast(28.dp))
                    .clip(CircleShape)
                    .background(p.accDim)
                    .border(1.2.dp, p.acc, CircleShape)
                    .clickable { onOpenAllApps() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Rounded.Apps,
                    contentDescription = "Apps",
                    modifier = Modifier.size(16.dp),
                    tint = p.acc,
                )
            }
        }
    }
}
