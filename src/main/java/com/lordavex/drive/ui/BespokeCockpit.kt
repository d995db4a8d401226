package com.lordavex.drive.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.min
import kotlin.ranges.coerceAtMost
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.lordavex.drive.update.OtaUpdater
import kotlin.math.roundToInt

fun buildChamferPath(size: Size, cut: Float): Path {
    // Capping the cut at 0.34 of the shorter side keeps the two cuts on one edge from crossing,
    // since 2 × 0.34 < 1. Example: 100 × 60 with cut 30 gives c = 20.4.
    val c = cut.coerceAtMost(min(size.width, size.height) * 0.34f)
    return Path().apply {
        moveTo(c, 0f)
        lineTo(size.width - c, 0f)
        lineTo(size.width, c)
        lineTo(size.width, size.height - c)
        lineTo(size.width - c, size.height)
        lineTo(c, size.height)
        lineTo(0f, size.height - c)
        lineTo(0f, c)
        close()
    }
}

fun buildHexagonPath(size: Size): Path =
    Path().apply {
        // Pointy-top hexagon: side vertices at a quarter and three quarters of the height.
        moveTo(size.width * 0.5f, 0f)
        lineTo(size.width, size.height * 0.25f)
        lineTo(size.width, size.height * 0.75f)
        lineTo(size.width * 0.5f, size.height)
        lineTo(0f, size.height * 0.75f)
        lineTo(0f, size.height * 0.25f)
        close()
    }

/** Chamfered glass pod with corner brackets. */
@Composable
fun ChamferPod(
    modifier: Modifier = Modifier,
    cutDp: Dp = 22.dp,
    accentGlow: Boolean = false,
    content: @Composable BoxScope.() -> Unit,
) {
    val amni = LocalAmni.current
    // Keyed on cutDp, so the shape is rebuilt only when the cut changes.
    val shape = remember(cutDp) { ChamferPolygonShape(cutDp) }
    val density = LocalDensity.current
    val cutPx = with(density) { cutDp.toPx() }
    val stroke = with(density) { 1.3.dp.toPx() }
    val bracketPx = with(density) { 2.4.dp.toPx() }
    val grad = Brush.verticalGradient(listOf(amni.glassA, amni.glassB))
    Box(
        modifier
            .clip(shape)
            .background(grad, shape)
    ) {
        // Content goes first so the outline and brackets draw over it.
        content()
        Canvas(Modifier.fillMaxSize()) {
            drawPath(
                buildChamferPath(size, cutPx),
                color = if (accentGlow) {
                    amni.acc.copy(alpha = 0.65f)
                } else {
                    amni.line2.copy(alpha = 0.72f)
                },
                style = Stroke(width = stroke),
            )
            // Same clamp as in buildChamferPath, so the brackets sit on the drawn outline; change
            // both together.
            val c = cutPx.coerceAtMost(min(size.width, size.height) * 0.34f)
            // Each bracket runs 1.75c from its corner along both edges: with c = 20.4, arm = 15.3
            // and the ends sit 35.7 in.
            val arm = 0.75f * c
            // Bracket along each chamfered corner, extending by `arm` on both edges
            val p = Path().apply {
                // Each moveTo opens a separate subpath, so no stroke joins one corner bracket to
                // the next.
                moveTo(0f, c + arm)
                lineTo(0f, c)
                lineTo(c, 0f)
                lineTo(c + arm, 0f)

                moveTo(size.width - c - arm, 0f)
                lineTo(size.width - c, 0f)
                lineTo(size.width, c)
                lineTo(size.width, c + arm)

                moveTo(size.width, size.height - c - arm)
                lineTo(size.width, size.height - c)
                lineTo(size.width - c, size.height)
                lineTo(size.width - c - arm, size.height)

                moveTo(c + arm, size.height)
                lineTo(c, size.height)
                lineTo(0f, size.height - c)
                lineTo(0f, size.height - c - arm)
            }
            drawPath(
                p,
                color = amni.acc.copy(alpha = 0.85f),
                style = Stroke(width = bracketPx, cap = StrokeCap.Round),
            )
        }
    }
}

// In-app update banner. It picks the headline and call-to-action text from the update
// state, then lays out the banner in a narrow column or a wide row depending on the
// available width.
@Composable
fun InAppUpdateBanner(
    ota: OtaUpdater.OtaState,
    onInstallNow: () -> Unit,
    onOpenDetails: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    val palette = LocalAmni.current
    // Download state depends only on downloadingId being set, not on the progress value.
    val downloading = ota.downloadingId != null
    
    // Scales the 0..1 progress to a percent, clamped to 1..99 so a running download never reads 0%
    // or 100%. For example, 0.004 rounds to 0 and shows 1%, and 0.997 rounds to 100 and shows 99%.
    // It is computed in every state but only shown while downloading.
    val progressPercent = (ota.downloadProgress * 100f).roundToInt().coerceIn(1, 99)
    // Branch order sets the priority: an active download, then a verified APK waiting to install,
    // then the self-update, then the bundled map. The last two need bundledMap to be non-null.
    // Everything else falls back to the update count, which adds "s" only when the count is above
    // 1.
    val statusTitle = when {
        downloading -> "⬇ Updating ${ota.downloadingId} · $progressPercent%"
        ota.pendingInstallApkPath != null -> "✓ Update verified — tap INSTALL to finish"
        ota.selfUpdateAvailable && ota.selfRelease != null -> "⬆ Amni-Drive v${ota.selfRelease.versionName} update ready"
        ota.bundledMapMissing && ota.bundledMap != null -> "⚡ Amni-Map v${ota.bundledMap.versionName} is prebuilt inside — install in 1 tap"
        ota.bundledMapUpdateReady && ota.bundledMap != null -> "⚡ Built-in Amni-Map v${ota.bundledMap.versionName} update included"
        else -> "⬆ ${ota.totalUpdatesCount} Amni app update${if (ota.totalUpdatesCount > 1) "s" else ""} ready"
    }
    // Follows the same priority as the title, but has no label of its own for the self-update or
    // the bundled-map update; both show "UPDATE NOW". The "INSTALL BUILT-IN" branch checks only
    // bundledMapMissing, not whether bundledMap is present.
    val actionLabel = when {
        downloading -> "$progressPercent%"
        ota.pendingInstallApkPath != null -> "FINISH INSTALL"
        ota.bundledMapMissing -> "INSTALL BUILT-IN"
        else -> "UPDATE NOW"
    }

    // Supplies maxWidth for the layout choice. With propagateMinConstraints off, the incoming
    // minimum size is not forced onto the banner.
    BoxWithConstraints(
        modifier = modifier.safeBars(),
        propagateMinConstraints = false
    ) {
        // Below 560dp the banner stacks the title above the buttons; at 560dp or more it stays on
        // one row.
        val compact = maxWidth < 560.dp

        // Headline text; the caller supplies the width modifier for the current layout.
        val headlineText: @Composable (Modifier) -> Unit = { textModifier ->
            Text(
                statusTitle,
                modifier = textModifier
                    .clickable(onClick = onOpenDetails),
                color = palette.ink,
                fontFamily = Dash.sans,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = if (compact) 14.sp else TextUnit.Unspecified,
                maxLines = if (compact) 2 else 1
            )
        }

        // Dismiss and primary action buttons, shared by both layouts.
        val actions: @Composable () -> Unit = {
            // NOT NOW
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(palette.dim.copy(alpha = 0.18f))
                    .border(0.8.dp, palette.dim.copy(alpha = 0.4f), RoundedCornerShape(12.dp))
                    .clickable(onClick = onDismiss)
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    "NOT NOW",
                    color = palette.dim,
                    fontFamily = Dash.sans,
                    fontSize = 9.5.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 0.8.sp
                )
            }
            // Primary action; while a download runs it opens the details instead.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(palette.acc)
                    .clickable(onClick = if (downloading) onOpenDetails else onInstallNow)
                    .padding(horizontal = 16.dp, vertical = 6.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    actionLabel,
                    color = palette.onAcc,
                    fontFamily = Dash.sans,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 0.8.sp
                )
            }
        }

        // Corner radii are clamped to half the shape's smaller side. In the single row, 99dp
        // therefore gives fully round ends at any height. The taller stacked column uses 18dp so
        // it stays a rounded rectangle rather than an oval.
        val pillShape = RoundedCornerShape(if (compact) 18.dp else 99.dp)
        
        // Shared by both layouts. The clip comes before the background and border so both follow
        // the pill outline.
        val baseModifier = Modifier
            .shadow(10.dp, pillShape)
            .clip(pillShape)
            .background(palette.panel.copy(alpha = 0.98f))
            .border(1.5.dp, palette.acc, pillShape)

        // The compact column fills the available width. The wide row wraps its content, and its
        // title is capped at 360dp.
        if (compact) {
            // COMPACT MODE: Stacked column layout to fit narrow screens
            Column(
                modifier = baseModifier
                    .fillMaxWidth()
                    .padding(start = 14.dp, top = 8.dp, end = 10.dp, bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Full width lets the two-line title wrap across the whole banner before the
                // buttons row below it.
                headlineText(Modifier.fillMaxWidth())
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The dismiss and action buttons are placed into this Row and spaced 8dp
                    // apart.
                    actions()
                }
            }
        } else {
            // LARGE MODE: Clean horizontal single-row pill
            Row(
                modifier = baseModifier
                    .padding(start = 14.dp, top = 6.dp, end = 8.dp, bottom = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Title: single line, capped in width so the buttons stay on the same row.
                headlineText(Modifier.widthIn(max = 360.dp))

                // Buttons: same row as the title.
                actions()
            }
        }
    }
}
