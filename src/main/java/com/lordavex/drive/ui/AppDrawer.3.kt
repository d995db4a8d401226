package com.lordavex.drive.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import com.lordavex.drive.gate.AppCategory
import com.lordavex.drive.launcher.AppEntry

// ─────────────────────────────────────────────────────────────────────────────
//  APP DRAWER — a grid of launchable apps. Gated apps are shown locked.
// ─────────────────────────────────────────────────────────────────────────────

private sealed class DrawerItem {
    data class Header(val title: String) : DrawerItem()
    data class App(val entry: AppEntry, val signedAudio: Boolean, val gated: Boolean) : DrawerItem()
}

// ─────────────────────────────────────────────────────────────────────────────
//  Medallion-styled app orb: raised dark disc with a status-coloured rim,
//  the app icon (or its initial) inside, and the label underneath.
// ─────────────────────────────────────────────────────────────────────────────
@Composable
private fun MedallionAppOrb(
    entry: AppEntry,
    gated: Boolean,
    signedAudio: Boolean,
    cell: Dp,
    onClick: () -> Unit,
) {
    val p = LocalAmni.current
    val icon = rememberAppIcon(entry.packageName)
    // Never below 64.dp. For example, an 80.dp cell gives 58.dp, raised to 64.dp, while a 100.dp
    // cell gives 78.dp.
    val orb = (cell - 22.dp).coerceAtLeast(64.dp)          // medallion core diameter
    val hot = signedAudio || entry.category == AppCategory.MEDIA
    // Order sets precedence: gated beats hot, and hot beats NAV. A gated media app always gets the
    // error rim.
    val rim = when {
        gated -> p.err.copy(alpha = 0.7f)
        hot -> p.acc
        entry.category == AppCategory.NAV -> p.gold
        else -> p.line2
    }
    // The whole column, label included, is the click target, and gated apps still call onClick
    // here.
    Column(
        Modifier.clickable(onClick = onClick).padding(vertical = 3.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(orb), contentAlignment = Alignment.Center) {
            // The hub disc: dark, rim tinted by status, icon inside.
            Box(
                Modifier
                    .fillMaxSize()
                    .shadow(7.dp, CircleShape)
                    .clip(CircleShape)
                    .background(Brush.radialGradient(listOf(p.panel2, p.panel)))
                    .border(1.8f.dp, rim, CircleShape)
                    .padding(6.dp),
                contentAlignment = Alignment.Center,
            ) {
                if (icon != null) {
                    Image(icon, entry.label, Modifier.fillMaxSize().clip(CircleShape))
                } else {
                    Text(
                        entry.label.take(1).uppercase(), color = p.ink,
                        fontSize = 21.sp, fontWeight = FontWeight.Bold,
                    )
                }
            }
            // Status badge: a lock when gated, a tick for signed audio.
            if (gated) {
                Box(
                    Modifier.align(Alignment.TopEnd).size(22.dp)
                        .clip(CircleShape).background(p.bg).border(1.dp, p.err, CircleShape),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Rounded.Lock, "gated", Modifier.size(12.dp), tint = p.err) }
            } else if (signedAudio) {
                Box(
                    Modifier.align(Alignment.BottomEnd).size(20.dp)
                        .clip(CircleShape).background(p.acc),
                    contentAlignment = Alignment.Center,
                ) { Text("✓", color = p.onAcc, fontSize = 10.sp, fontWeight = FontWeight.Bold) }
            }
        }
        Text(
            entry.label, color = p.ink, fontSize = 11.5.sp,
            fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis, maxLines = 1,
        )
    }
}

@Composable
fun rememberAppIcon(pkg: String): ImageBitmap? {
    val ctx = LocalContext.current
    // Keyed on the package only, so the icon is loaded once per package and reloaded only when pkg
    // changes. Any failure, such as an uninstalled package, is cached as null, and the orb shows
    // the label's initial instead.
    return remember(pkg) {
        try {
            val bmp = ctx.packageManager.getApplicationIcon(pkg)
                .toBitmap(96, 96)
            bmp.asImageBitmap()
        } catch (e: Throwable) { null }
    }
}

private fun avatarColor(label: String): Color {
    val hues = listOf(0.58f, 0.10f, 0.46f, 0.34f, 0.70f, 0.22f, 0.82f, 0.50f)
    val h = hues[(label.hashCode() and 0x7fffffff) % hues.size]
    return Color.hsl(h * 360f, 0.6f, 0.46f)
}
