package com.lordavex.drive.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordavex.drive.config.DriveConfig
import com.lordavex.drive.display.DisplayRole
import com.lordavex.drive.gate.DriveState
import com.lordavex.drive.gate.GateManager
import com.lordavex.drive.gate.GateResolver
import com.lordavex.drive.launcher.AppEntry

// True when the gate does not allow the app on the driver's display.
fun isGated(app: AppEntry, cfg: DriveConfig, state: DriveState, passenger: Boolean): Boolean =
    !GateManager.decide(GateResolver.input(app.category, DisplayRole.PRIMARY_DRIVER, state, cfg, passenger)).allow

// One app tile: its icon or initial, a lock mark for gated apps, and its label.
@Composable
private fun AppCell(entry: AppEntry, gated: Boolean, cell: Dp, onClick: () -> Unit) {
    val p = LocalAmni.current
    val icon = rememberAppIcon(entry.packageName)
    val shape = RoundedCornerShape(20.dp)
    // Shadow comes before clip so it is not cut off. Clickable comes after clip so the ripple
    // keeps the rounded corners. Padding comes last so the padded margin also takes taps.
    Column(
        modifier = Modifier
            .shadow(7.dp, shape, ambientColor = p.acc.copy(alpha = 0.05f), spotColor = Color.Black.copy(alpha = 0.35f))
            .clip(shape).background(p.surfaceBrush, shape).border(1.dp, p.hairline, shape)
            .clickable(onClick = onClick).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The outer Box lets the lock badge overlap the icon frame's top-end corner.
        Box {
            // The image is 14.dp smaller than its frame, leaving 7.dp on each side. For example,
            // with cell = 100.dp the frame is 62.dp and the image 48.dp. The cell must exceed
            // 52.dp for both sizes to stay positive.
            Box(
                modifier = Modifier.size(cell - 38.dp).clip(RoundedCornerShape(18.dp))
                    .background(p.panel2).border(1.dp, p.hairline, RoundedCornerShape(18.dp)),
                contentAlignment = Alignment.Center,
            ) {
                if (icon != null) {
                    Image(
                        bitmap = icon, contentDescription = entry.label,
                        modifier = Modifier.size(cell - 52.dp).clip(RoundedCornerShape(14.dp)),
                    )
                } else {
                    // An empty label gives an empty initial, so the frame stays blank.
                    Text(entry.label.take(1).uppercase(), color = p.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                }
            }
            if (gated) {
                Box(
                    modifier = Modifier.align(Alignment.TopEnd).size(26.dp).clip(CircleShape)
                        .background(p.panel).border(1.dp, p.err.copy(alpha = 0.65f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Rounded.Lock, "gated", tint = p.err, modifier = Modifier.size(13.dp))
                }
            }
        }
        // A single ellipsized line keeps every tile the same height.
        Text(entry.label, color = p.soft, fontSize = 12.sp, fontWeight = FontWeight.Medium,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
