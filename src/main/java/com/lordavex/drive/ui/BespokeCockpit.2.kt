package com.lordavex.drive.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

// Circular button offset by polar coordinates (radius, angle in degrees), highlighted when active.
@Composable
internal fun PolarCrownButton(radiusPx: Float, angleDeg: Float, label: String, active: Boolean = false, onClick: () -> Unit) {
    val palette = LocalAmni.current
    // 0.017453292 is π/180, so this converts degrees to radians; 90 gives about 1.5708.
    val rad = (0.017453292f * angleDeg).toDouble()
    // IntOffset needs whole pixels, so each axis is rounded to the nearest one.
    val x = (kotlin.math.cos(rad).toFloat() * radiusPx).roundToInt()
    // Screen y grows downward, so angles turn clockwise from the right: 90° puts the button
    // straight below its origin, and radius 100 at 45° gives an offset of (71, 71).
    val y = (kotlin.math.sin(rad).toFloat() * radiusPx).roundToInt()
    Box(
        modifier = Modifier
            .offset { IntOffset(x, y) }
            .size(34.dp)
            .shadow(7.dp, CircleShape)
            .clip(CircleShape)
            .background(if (active) palette.acc else palette.panel.copy(alpha = .96f))
            .border(1.3.dp, if (active) palette.acc else palette.acc.copy(alpha = .65f), CircleShape)
            .clickable { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = if (active) palette.onAcc else palette.ink, fontSize = 11.5.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
    }
}

/**
 * Start pill that is filled with the accent colour while idle and flips to a faint tint with
 * accent text once active.
 */
@Composable
private fun CockpitStartPill(modifier: Modifier, active: Boolean, onClick: () -> Unit) {
    val palette = LocalAmni.current
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(999.dp))
            .background(if (active) palette.acc.copy(alpha = .18f) else palette.acc)
            .border(1.5.dp, palette.acc, RoundedCornerShape(999.dp))
            .clickable(indication = null, interactionSource = MutableInteractionSource()) { onClick() }
            .padding(horizontal = 18.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("⏵", color = if (active) palette.acc else palette.onAcc, fontSize = 15.sp, fontFamily = FontFamily.Monospace)
        Text(
            if (active) "LIVE AMNI" else "START DRIVING WITH AMNI",
            color = if (active) palette.acc else palette.onAcc,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Black,
        )
    }
}
