/*
 * Draws a square wheel of app shortcuts in Compose, placed on a circle and rotated by a shared
 * spin angle, with a tappable voice button in the centre. wheelDrag receives the MutableFloatState
 * and the layout reads its floatValue, so each change to it recomposes the item positions. Each
 * item shows either a loaded icon or a letter fallback, and its border colour comes from isGated.
 * Taps go out through onLaunch and onVoiceLaunch.
 */
package com.lordavex.drive.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lordavex.drive.config.DriveConfig
import com.lordavex.drive.gate.DriveState
import com.lordavex.drive.launcher.AppEntry

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Draggable ring of apps with a voice button in the centre.
 */
@Composable
internal fun WheelComposable(
    wheelDp: Dp, spinDeg: MutableFloatState, pal: AmniPalette, ringApps: List<AppEntry>,
    config: DriveConfig, state: DriveState, passenger: Boolean,
    density: Density, onVoiceLaunch: () -> Unit,
    onLaunch: (AppEntry) -> Unit,
) {
    // The orbit radius in pixels is shared by the ring drawing and the item offsets; for example,
    // wheelDp 300 at density 2 gives 102 dp, which is 204 px.
    val rPx = with(density) { (wheelDp * 0.34f).toPx() }
    // The clamp keeps items between 44 and 68 dp: a 100 dp wheel gives 22 dp, which is raised to
    // 44, and a 300 dp wheel gives 66 dp unchanged.
    val itemSize = (wheelDp * 0.22f).coerceIn(44.dp, 68.dp)

    Box(
        modifier = Modifier
            .size(wheelDp)
            .pointerInput(Unit) {
                // Keyed on Unit, so the gesture block is not restarted on recomposition and keeps
                // the spinDeg it first received.
                wheelDrag(spinDeg)
            },
        contentAlignment = Alignment.Center,
    ) {
        // Track ring drawn by Canvas
        Canvas(modifier = Modifier.fillMaxSize(), onDraw = OrbitRingDraw(pal, rPx))

        // Ring items laid out with spin rotation
        val n = ringApps.size.coerceAtLeast(1)
        // coerceAtLeast(1) guards the 360/n division; with an empty list this loop does not run at
        // all.
        ringApps.forEachIndexed { i, app ->
            val angleRad = (i * (360f / n) + spinDeg.floatValue - 90f) * (PI.toFloat() / 180f)
            val x = (cos(angleRad.toDouble()).toFloat() * rPx).roundToInt()
            // Compose's y axis grows downward, so sin(-90°) * rPx = -rPx places the item above the
            // centre.
            val y = (sin(angleRad.toDouble()).toFloat() * rPx).roundToInt()

            val icon = rememberAppIcon(app.packageName)
            val gated = isGated(app, config, state, passenger)
            Column(
                modifier = Modifier
                    .offset(WheelItemOffset(x, y))
                    .widthIn(max = 18.dp + itemSize)
                    .clickable { onLaunch(app) },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The gated flag only changes the border colour; the click on this item still
                // calls onLaunch.
                val borderColor = if (gated) pal.err.copy(alpha = 0.7f) else pal.acc.copy(alpha = 0.75f)
                Box(
                    modifier = Modifier
                        .size(itemSize)
                        .shadow(7.dp, CircleShape)
                        .clip(CircleShape)
                        .background(pal.panel)
                        .border(1.5.dp, borderColor, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // If no icon is available, the first character of the label is shown
                    // uppercased, and an empty label shows nothing.
                    if (icon != null) {
                        Image(bitmap = icon, contentDescription = app.label,
                            modifier = Modifier.size(itemSize * 0.7f).clip(CircleShape))
                    } else {
                        Text(
                            text = app.label.take(1).uppercase(),
                            color = pal.acc, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    }
                }
                // A single line with an ellipsis keeps long labels within the column's maximum
                // width of itemSize plus 18 dp.
                Text(text = app.label, color = pal.ink,
                    fontSize = 9.5.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }

        // Centre: tap = voice mic
        Column(
            modifier = Modifier
                .size((wheelDp * 0.28f).coerceAtLeast(58.dp))
                .shadow(8.dp, CircleShape)
                .clip(CircleShape)
                .background(pal.panel)
                .border(1.8.dp, pal.acc, CircleShape)
                .clickable { onVoiceLaunch() },
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("\uD83C\uDFA4", fontSize = 16.sp)
            Text(text = "SPIN / SAY", color = pal.acc,
                fontSize = 8.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        }
    }
}
