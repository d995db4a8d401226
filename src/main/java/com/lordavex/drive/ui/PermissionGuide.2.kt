package com.lordavex.drive.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordavex.drive.launcher.CarApps

@Composable
fun PermissionGuideList(refreshTick: Int, onRuntime: (Array<String>) -> Unit) {
    val p = LocalAmni.current
    val ctx = LocalContext.current
    // Bumped when a skip flag is toggled so the skip flags are re-read.
    var skipTick by remember { mutableStateOf(0) }

    // Re-probe the car-app state whenever refreshTick changes.
    val carReady by CarApps.ready.collectAsState()
    // Also runs on first composition. A new refreshTick cancels a probe still running and starts a
    // fresh one.
    LaunchedEffect(refreshTick) { CarApps.probe() }

    // Unkeyed, so the item list is built once and kept for as long as this composable stays in the
    // composition.
    val items = remember { PermissionGuide.items() }
    // Recompute whenever anything that can change a status flips; carReady
    // keys the granted map so car-app access is re-read once the probe resolves.
    val granted = remember(refreshTick, skipTick, carReady) { items.associate { it.id to PermissionGuide.isGranted(ctx, it.id) } }
    // Not keyed on carReady: skip flags are stored choices and do not depend on the car-app probe.
    val skipped = remember(refreshTick, skipTick) { items.associate { it.id to PermissionGuide.isSkipped(ctx, it.id) } }
    val summary = PermissionGuide.summarize(items.map { (granted[it.id] == true) to (skipped[it.id] == true) })
    val next = PermissionGuide.nextPending(items, { granted[it.id] == true }, { skipped[it.id] == true })

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Progress header
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            val label = if (summary.done) {
                "ALL SET · ${summary.granted} GRANTED" + if (summary.skipped > 0) " · ${summary.skipped} SKIPPED" else ""
            } else {
                "${summary.granted} OF ${summary.total} DONE · ${summary.pending} LEFT"
            }
            Text(label, color = if (summary.done) p.acc else p.ink,
                fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, modifier = Modifier.weight(1f))
            // When nothing is pending, the shortcut button is hidden and only the header label
            // remains.
            if (next != null) {
                Box(
                    Modifier.defaultMinSize(minHeight = 40.dp).clip(RoundedCornerShape(10.dp)).background(p.acc).clickable { PermissionGuide.grant(ctx, next.id, onRuntime) }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Keeps the label readable on the accent fill: white on light palettes,
                    // near-black on dark ones.
                    Text("GRANT NEXT →", color = if (p.isLight()) Color.White else Color(0xFF05070A),
                        fontSize = 10.5.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                }
            }
        }
        // Progress bar
        Box(Modifier.fillMaxWidth().height(5.dp).clip(RoundedCornerShape(99.dp)).background(p.panel2)) {
            // Width is the share of items granted or skipped, e.g. 3 granted + 1 skipped of 8
            // fills half the bar. coerceAtLeast(1) avoids dividing by zero when there are no
            // items, and coerceIn keeps the fraction within 0..1 even if the two counts add up to
            // more than total.
            Box(Modifier.fillMaxWidth(((summary.granted + summary.skipped).toFloat() / summary.total.coerceAtLeast(1)).coerceIn(0f, 1f)).height(5.dp)
                .clip(RoundedCornerShape(99.dp)).background(p.acc))
        }
        items.forEach { it ->
            PermRow(
                item = it,
                ok = granted[it.id] == true,
                skipped = skipped[it.id] == true,
                current = next?.id == it.id,
                onGrant = { PermissionGuide.grant(ctx, it.id, onRuntime) },
                onSkip = { PermissionGuide.setSkipped(ctx, it.id, skipped[it.id] != true); skipTick++ },
            )
        }
    }
}

@Composable
private fun PermRow(
    item: PermissionGuide.Item, ok: Boolean, skipped: Boolean, current: Boolean,
    onGrant: () -> Unit, onSkip: () -> Unit,
) {
    val p = LocalAmni.current
    // Adaptive: side-by-side on wide cards, stacked (text above full-width
    // buttons) on narrow cards / at large font scale so nothing truncates
    // or overflows the card.
    val fontScale = LocalConfiguration.current.fontScale
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val stacked = maxWidth < 440.dp || fontScale >= 1.3f
        val shape = RoundedCornerShape(13.dp)
        // One modifier shared by both layouts so the card looks the same either way. Padding comes
        // last so content sits inside the border.
        val container = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (ok) p.accDim.copy(alpha = 0.55f) else { if (skipped) p.panel2.copy(alpha = 0.45f) else p.panel2.copy(alpha = 0.85f) })
            .border(
                width = if (current) 1.5.dp else 1.dp,
                color = if (ok) p.acc.copy(alpha = 0.65f) else if (current) p.acc else p.hairline,
                shape = shape,
            )
            .padding(12.dp)
        if (!stacked) {
            Row(container, horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the text all leftover width, so the buttons keep their natural
                // size and are never squeezed.
                PermRowBody(Modifier.weight(1f), item, p, ok, skipped)
                PermRowButtons(ok, skipped, p, onGrant, onSkip)
            }
        } else {
            Column(container, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                PermRowBody(Modifier.fillMaxWidth(), item, p, ok, skipped)
                PermRowButtons(ok, skipped, p, onGrant, onSkip)
            }
        }
    }
}

@Composable
private fun PermRowBody(modifier: Modifier, item: PermissionGuide.Item, p: AmniPalette, ok: Boolean, skipped: Boolean) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(
                Modifier
                    .size(22.dp)
                    .clip(CircleShape)
                    .background(if (ok) p.acc else p.panel2)
                    .border(1.dp, if (ok) p.acc else p.hairline, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // Tinted with the background colour so the glyph shows against the filled circle.
                AmniIcon(if (ok) Ico.Check else Ico.Widget, p.bg, Modifier.size(11.dp))
            }
            Text(PermissionGuide.title(item), color = p.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        Text(PermissionGuide.getBody(item), color = p.muted, fontSize = 11.5.sp, lineHeight = 16.sp)
        // A granted item never shows the skipped tag, even if its skip flag is still set.
        if (skipped && !ok) {
            Text("⊘ SKIPPED", color = p.muted, fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, modifier = Modifier.padding(top = 4.dp))
        }
    }
}

@Composable
private fun PermRowButtons(ok: Boolean, skipped: Boolean, p: AmniPalette, onGrant: () -> Unit, onSkip: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Granted rows get a non-clickable marker and no skip button. It keeps the same 40dp
        // minimum height so rows line up with those that have buttons.
        if (ok) {
            Box(Modifier.defaultMinSize(minHeight = 40.dp).padding(horizontal = 12.dp, vertical = 8.dp), contentAlignment = Alignment.Center) {
                Text("✓ DONE", color = p.acc, fontSize = 10.5.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            }
        } else {
            // A skipped row hides GRANT but keeps the skip button, relabelled, so tapping it again
            // clears the skip.
            if (!skipped) {
                Box(
                    Modifier.defaultMinSize(minHeight = 40.dp).clip(RoundedCornerShape(10.dp)).background(p.acc).clickable { onGrant() }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("GRANT", color = if (p.isLight()) Color.White else Color(0xFF050B12),
                        fontSize = 10.5.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                }
            }
            Box(
                Modifier.defaultMinSize(minHeight = 40.dp).clip(RoundedCornerShape(10.dp)).background(p.panel2).border(1.dp, p.hairline, RoundedCornerShape(10.dp)).clickable { onSkip() }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(if (skipped) "⊘ SKIPPED" else "⊘ SKIP", color = p.muted, fontSize = 10.sp,
                    fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            }
        }
    }
}
