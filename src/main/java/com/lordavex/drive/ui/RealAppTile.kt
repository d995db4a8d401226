/*
 * Renders a scrollable panel for an installed app whose car app engine is off: a primary button
 * calls RealApps.startEngine, and chips report the user's other choice back up. Alternatives leave
 * through onChoose as the plain strings "CONTROLS", "WEB" or "MIRROR", so the caller must match
 * those exact keys. Changing the app and closing use their own callbacks. All colours come from
 * the palette in LocalAmni, and FallbackChip gives both chip rows one shared style.
 */
package com.lordavex.drive.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordavex.drive.launcher.AppEntry
import com.lordavex.drive.launcher.CarApps
import com.lordavex.drive.launcher.RealApps

/**
 * Tile for a real app while the car app engine is off: offers turning the
 * engine on, or picking a stand-in (media controls, web version, phone mirror).
 */
@Composable
fun RealAppNeedsEngineTile(
    app: AppEntry,
    modifier: Modifier,
    hasWeb: Boolean,
    hasControls: Boolean,
    onChoose: (String) -> Unit,
    onChangeApp: () -> Unit,
    onClose: () -> Unit,
) {
    val p = LocalAmni.current
    val ctx = LocalContext.current
    // Keyed on the package name, so the probe runs again when the tile switches to another app,
    // not on every recomposition.
    LaunchedEffect(app.packageName) { CarApps.probe() }
    // Clip and border come before verticalScroll, so scrolled content stays inside the rounded
    // corners; padding comes after it, so the padding scrolls with the content.
    Column(
        modifier.clip(RoundedCornerShape(16.dp)).background(p.panel)
            .border(1.dp, p.hairline, RoundedCornerShape(16.dp))
            .verticalScroll(rememberScrollState()).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        Text("${app.label.uppercase()} · REAL APP", color = p.acc, fontSize = 12.sp,
            fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        Text(
            "${app.label} is installed and runs as the real app on the car screen " +
                "through the car app engine. The engine isn't on yet.",
            color = p.soft, fontSize = 12.sp, lineHeight = 17.sp,
        )
        // Because clickable precedes padding, the whole padded area, at least 44dp tall, responds
        // to taps.
        Box(
            Modifier.defaultMinSize(minHeight = 44.dp).clip(RoundedCornerShape(11.dp)).background(p.acc)
                .clickable { RealApps.startEngine(ctx) }
                .padding(horizontal = 16.dp, vertical = 11.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The label sits on the acc fill, so it is white in light mode and near-black in dark
            // mode to keep contrast.
            Text(
                "TURN ON CAR APP ENGINE",
                color = if (p.isLight) Color.White else Color(0xFF05070A),
                fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
                textAlign = TextAlign.Center,
            )
        }
        Text("OR USE A STAND-IN (YOUR CHOICE)", color = p.dim, fontSize = 9.5.sp,
            fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        ChipFlow(gap = 6.dp) {
            // The first two chips appear only when their flags are set; the mirror chip is
            // unconditional, so this row always offers at least one choice.
            if (hasControls) FallbackChip("♪ MEDIA CONTROLS", p) { onChoose("CONTROLS") }
            if (hasWeb) FallbackChip("🌐 WEB VERSION", p) { onChoose("WEB") }
            FallbackChip("📱 SHARE PHONE SCREEN", p) { onChoose("MIRROR") }
        }
        ChipFlow(gap = 6.dp) {
            // accent = true sets this chip apart from the close action beside it.
            FallbackChip("APP ▾", p, accent = true) { onChangeApp() }
            FallbackChip("✕ CLOSE", p) { onClose() }
        }
    }
}

@Composable
private fun FallbackChip(label: String, p: AmniPalette, accent: Boolean = false, onClick: () -> Unit) {
    // The accent flag switches the background, border and text together, in step with the label
    // colour below.
    Box(
        Modifier.defaultMinSize(minHeight = 40.dp).clip(RoundedCornerShape(10.dp))
            .background(if (accent) p.accDim else p.panel2)
            .border(1.dp, if (accent) p.acc.copy(alpha = 0.7f) else p.hairline, RoundedCornerShape(10.dp))
            .clickable { onClick() }.padding(horizontal = 12.dp, vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = if (accent) p.acc else p.ink, fontSize = 10.5.sp,
            fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
    }
}
