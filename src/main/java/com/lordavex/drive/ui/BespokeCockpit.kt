/*
 * Builds the cockpit dashboard in Jetpack Compose: round map, media, weather and app dials,
 * chamfered glass pods, a pill-shaped media deck, and an update banner and dialog.
 * BespokeLayoutHost reads the tile layout and whether its box is taller than wide, then places
 * these pieces, passing the caller's map, media and widgets slots into them. The media pod and the
 * deck collect now-playing and audio-route flows as Compose state, keep their own search text and
 * voice status, and send queries and transport taps to the media helpers. Sizes come from the
 * measured box through BoxWithConstraints and are clamped to fixed dp ranges.
 */
package com.lordavex.drive.ui

import android.content.Context
import android.location.Location
import android.media.AudioManager
import android.os.SystemClock
import android.view.KeyEvent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordavex.drive.config.DriveConfig
import com.lordavex.drive.gate.AppCategory
import com.lordavex.drive.helium.HeliumDrumCockpit
import com.lordavex.drive.launcher.AppEntry
import com.lordavex.drive.map.RouteResult
import com.lordavex.drive.media.MediaBrowserHub
import com.lordavex.drive.media.MediaSessionBridge
import com.lordavex.drive.media.NowPlaying
import com.lordavex.drive.update.OtaUpdater
import com.lordavex.drive.voice.VoiceSearch
import com.lordavex.drive.weather.WeatherNow
import com.lordavex.drive.wire.AaAudioStreamer
import java.util.Locale
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/**
 * Returns the outline of a rectangle with all four corners cut at 45 degrees, traced clockwise
 * from the top edge. The cut is clamped to 34% of the shorter side, so the two cuts on that side
 * can never meet. For a 200 by 120 px box and a 60 px cut, the limit is 120 × 0.34 = 40.8, so each
 * corner loses 40.8 px along both of its edges.
 */
fun buildChamferPath(size: Size, cut: Float): Path {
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

/**
 * Returns a hexagon with one point at the top centre and one at the bottom centre, stretched to
 * fill the given size. The two side edges run straight down from 25% to 75% of the height. For a
 * 100 by 100 px box the vertices are (50,0), (100,25), (100,75), (50,100), (0,75) and (0,25).
 */
fun buildHexagonPath(size: Size): Path =
    Path().apply {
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
    // The clip shape is kept across recompositions and is rebuilt only when cutDp changes. The
    // outline and brackets below are recomputed in pixels from the measured size on every draw.
    val shape = remember(cutDp) { ChamferPolygonShape(cutDp) }
    val density = LocalDensity.current
    // The Canvas block below draws in pixels. The cut, the outline width and the bracket width are
    // converted from dp once here, with the current density.
    val cutPx = with(density) { cutDp.toPx() }
    val stroke = with(density) { 1.3.dp.toPx() }
    val bracketPx = with(density) { 2.4.dp.toPx() }
    // The gradient runs top to bottom from glassA to glassB, and it is painted inside the
    // chamfered shape.
    val grad = Brush.verticalGradient(listOf(amni.glassA, amni.glassB))
    // The box is clipped before the gradient is painted, so both the background and the caller's
    // content are cut to the chamfered outline.
    Box(
        modifier
            .clip(shape)
            .background(grad, shape)
    ) {
        // Content is emitted before the Canvas. Later children draw on top, so the outline and
        // brackets overlay the content instead of being hidden behind it.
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
            // This repeats the clamp in buildChamferPath. The two must stay identical, or the
            // brackets will not sit exactly on the outline's diagonal corners. Each arm is three
            // quarters of the cut, so with c = 40 px a bracket runs 30 px along both straight
            // edges beyond its diagonal.
            val c = cutPx.coerceAtMost(min(size.width, size.height) * 0.34f)
            val arm = 0.75f * c
            // Bracket along each chamfered corner, extending by `arm` on both edges
            val p = Path().apply {
                moveTo(0f, c + arm)
                lineTo(0f, c)
                lineTo(c, 0f)
                lineTo(c + arm, 0f)

                // Each moveTo starts a new sub-path, so the top-right bracket is not joined to the
                // top-left one. The same holds for the two lower brackets, which leaves four
                // separate open strokes.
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
            // The brackets are drawn after the outline and are thicker than it, 2.4 dp against 1.3
            // dp. Their round caps soften the free ends of each open stroke.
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
    // A non-null downloading id marks a download in progress. It is checked first in both text
    // choices below, so it overrides every other state.
    val downloading = ota.downloadingId != null
    
    // The fraction is scaled to a percentage and clamped to 1–99. A fraction of 0.004 rounds to 0
    // and shows 1%, and a finished 1.0 gives 100 and shows 99%, so the banner never reads 0% or
    // 100%.
    val progressPercent = (ota.downloadProgress * 100f).roundToInt().coerceIn(1, 99)
    // The branches are tested in order and the first match wins: active download, verified install
    // waiting, the app's own release, a missing bundled map, an updated bundled map, and then a
    // count of app updates. Both map branches also need bundledMap to be non-null. The count gets
    // a plural suffix only when it is above 1, so 0 and 1 read singular.
    val statusTitle = when {
        downloading -> "⬇ Updating ${ota.downloadingId} · $progressPercent%"
        ota.pendingInstallApkPath != null -> "✓ Update verified — tap INSTALL to finish"
        ota.selfUpdateAvailable && ota.selfRelease != null -> "⬆ Amni-Drive v${ota.selfRelease.versionName} update ready"
        ota.bundledMapMissing && ota.bundledMap != null -> "⚡ Amni-Map v${ota.bundledMap.versionName} is prebuilt inside — install in 1 tap"
        ota.bundledMapUpdateReady && ota.bundledMap != null -> "⚡ Built-in Amni-Map v${ota.bundledMap.versionName} update included"
        else -> "⬆ ${ota.totalUpdatesCount} Amni app update${if (ota.totalUpdatesCount > 1) "s" else ""} ready"
    }
    // The button text follows a shorter chain than the title. While downloading it shows only the
    // percentage. bundledMapMissing picks the built-in label even when bundledMap is null. A
    // bundled-map update with the map present falls through to the generic label.
    val actionLabel = when {
        downloading -> "$progressPercent%"
        ota.pendingInstallApkPath != null -> "FINISH INSTALL"
        ota.bundledMapMissing -> "INSTALL BUILT-IN"
        else -> "UPDATE NOW"
    }

    // propagateMinConstraints is false, so a minimum width from the caller's modifier is not
    // forced onto the banner's own content.
    BoxWithConstraints(
        modifier = modifier.safeBars(),
        propagateMinConstraints = false
    ) {
        // Below 560 dp the banner stacks the title over the buttons. At 560 dp or wider it is a
        // single row. A 480 dp slot therefore gets the two-line column, and a 720 dp slot gets the
        // one-line pill.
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

        // The stacked block gets an 18 dp corner. The single row gets 99 dp, which is more than
        // half its one-line height, so its ends render as full semicircles.
        val pillShape = RoundedCornerShape(if (compact) 18.dp else 99.dp)
        
        // The shadow comes before the clip, so it is drawn outside the pill. Background and border
        // are applied to the clipped shape. Both layouts start from this modifier and add only
        // their own padding and width.
        val baseModifier = Modifier
            .shadow(10.dp, pillShape)
            .clip(pillShape)
            .background(palette.panel.copy(alpha = 0.98f))
            .border(1.5.dp, palette.acc, pillShape)

        if (compact) {
            // COMPACT MODE: Stacked column layout to fit narrow screens
            Column(
                modifier = baseModifier
                    .fillMaxWidth()
                    .padding(start = 14.dp, top = 8.dp, end = 10.dp, bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // In compact mode the headline fills the width, so its two allowed lines wrap
                // across the whole banner. The buttons go below it.
                headlineText(Modifier.fillMaxWidth())
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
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

// Circular button offset by polar coordinates (radius, angle in degrees), highlighted when active.
@Composable
internal fun PolarCrownButton(radiusPx: Float, angleDeg: Float, label: String, active: Boolean = false, onClick: () -> Unit) {
    val palette = LocalAmni.current
    // 0.017453292 is π/180 and turns degrees into radians. The offsets use screen axes, where y
    // grows downward, so negative angles land above the centre. At a radius of 100 px, 38° gives
    // (79, 62), lower right, and −138° gives (−74, −67), upper left.
    val rad = (0.017453292f * angleDeg).toDouble()
    val x = (kotlin.math.cos(rad).toFloat() * radiusPx).roundToInt()
    val y = (kotlin.math.sin(rad).toFloat() * radiusPx).roundToInt()
    // The offset is added to wherever the parent places this 34 dp button. The polar position is
    // therefore measured from the centre only when the parent centres its children, as the pod
    // boxes in this file do.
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
 * Start pill. When inactive it is filled with the accent and asks to start. When active it becomes
 * a faint accent tint with accent text and the live label. indication is null, so taps show no
 * ripple.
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

// Round map pod: compass ring, engine/heading pill, crown buttons around the rim and a route/speed pill.
@Composable
fun BespokeCircularMapPod(
    modifier: Modifier,
    location: Location?,
    speedMph: Int,
    route: RouteResult?,
    hasAmniMap: Boolean,
    useAmniMap: Boolean,
    carSurface: Boolean,
    onOpenSearch: () -> Unit,
    onVoice: (() -> Unit)?,
    onOpenStudio: () -> Unit,
    onToggleEngine: () -> Unit,
    onExpand: () -> Unit,
    mapContent: @Composable (Modifier, Boolean) -> Unit
) {
    val p = LocalAmni.current
    val density = LocalDensity.current
    // The bearing is used only when the fix reports one. Otherwise the heading is 0. The compass
    // label below separately falls back to N in the same case.
    val heading = (location?.takeIf { it.hasBearing() }?.bearing ?: 0f)
    // mod keeps the rounded heading in 0..359 even for negative values or values that round to
    // 360. For example, −5.2 becomes 355, and 359.6 rounds to 360 and wraps to 0.
    val headingDeg = heading.roundToInt().mod(360)
    val compass = if (location?.hasBearing() == true) {
        // Adding 22 before dividing by 45 centres each of the eight sectors on its direction. 100°
        // gives 122 / 45 = 2, which is E. 350° gives 372 / 45 = 8, which mod 8 wraps to N. 23°
        // gives 1, which is NE.
        listOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")[((headingDeg + 22) / 45).mod(8)]
    } else {
        "N"
    }
    // The engine label appears only when a bundled map exists and the pod is on the car surface.
    // In that case it shows which engine useAmniMap selects. In every other case the pill shows
    // only the heading.
    val podLabel = when {
        hasAmniMap && carSurface ->
            if (useAmniMap) "3D MAP · $compass" else "LITE · $compass"
        else -> "HDG · $compass"
    }
    
    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        // The pod is a square 4 dp smaller than the smaller side, but never under 154 dp, so a
        // cramped slot makes it overflow instead of shrink. A 300 by 250 dp slot gives 246 dp. The
        // ring is 6.8% of that, 16.7 dp, which is inside its 11–20 dp clamp.
        val podSize = (maxWidth - 4.dp)
            .coerceAtMost(maxHeight - 4.dp)
            .coerceAtLeast(154.dp)
        val ring = (podSize * 0.068f).coerceIn(11.dp, 20.dp)
        // The crown buttons sit on a circle just inside the pod edge: half the pod minus 42% of
        // the ring width. With a 246 dp pod and a 16.7 dp ring that is 123 − 7 = 116 dp, converted
        // to pixels for the polar offsets.
        val ringRadiusPx = with(density) { (podSize / 2f - ring * 0.42f).toPx() }

        Box(
            Modifier.size(podSize),
            contentAlignment = Alignment.Center
        ) {
        // Compass ring drawn behind the map disc.
        Canvas(Modifier.fillMaxSize(), onDraw = BespokeCircularMapPodDial(p, heading))
        // The map disc is inset by the ring width, so the dial drawn behind it stays visible
        // around the edge. mapContent always receives true here, while the layout host passes
        // false when it shows the map full-size.
        Box(
            Modifier
                .fillMaxSize()
                .padding(ring)
                .shadow(10.dp, CircleShape)
                .clip(CircleShape)
                .background(Color.Black)
                .border(1.4f.dp, p.acc.copy(alpha = 0.48f), CircleShape)
        ) {
            mapContent(Modifier.fillMaxSize(), true)
        }
        // The engine pill is positioned by an offset built from the ring radius. Its click handler
        // is built from hasAmniMap, carSurface and the toggle and studio callbacks, the same flags
        // that choose its label.
        Box(
            Modifier
                .offset(BespokeCircularMapPodCrownOffsetDown(ringRadiusPx))
                .clip(RoundedCornerShape(99.dp))
                .background(p.panel.copy(alpha = 0.95f))
                .border(1.dp, p.acc.copy(alpha = 0.7f), RoundedCornerShape(99.dp))
                .clickable(onClick = BespokeCircularMapPodTapAction(hasAmniMap, carSurface, onToggleEngine, onOpenStudio))
                .padding(horizontal = 9.dp, vertical = 3.dp)
        ) {
            Text(
                text = podLabel,
                color = p.acc,
                fontSize = 9.sp,
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.Bold
            )
        }
        // There are four crown buttons at fixed angles: search at upper left, voice at upper right
        // only when a voice callback is given, settings at lower left and expand at lower right.
        // They are emitted after the disc, so they draw over the map.
        PolarCrownButton(ringRadiusPx, -138f, "🔎", onClick = onOpenSearch)
        if (onVoice != null) {
            PolarCrownButton(ringRadiusPx, -42f, "🎤", onClick = onVoice)
        }
        PolarCrownButton(ringRadiusPx, 142f, "⚙", onClick = onOpenStudio)
        PolarCrownButton(ringRadiusPx, 38f, "⤢", onClick = onExpand)
        
        // Route ETA and distance, or speed and heading when there is no route.
        val routeEta = route?.let { route ->
            val mins = (route.durationS / 60).roundToInt()
            // Metres are divided by 1609.34 per mile and seconds by 60. A 750 s, 8047 m route
            // reads 13m · 5.0 mi, because 12.5 minutes rounds up. Without a route the pill shows
            // speed and compass. The number format uses the default locale, so the decimal mark
            // can be a comma.
            val miles = route.distanceM / 1609.34
            "${mins}m · ${"%.1f".format(miles)} mi"
        } ?: "$speedMph MPH · $compass"
        // This pill has no click handler and is display only. It is placed by its own offset
        // helper from the same ring radius.
        Box(
            Modifier
                .offset(BespokeCircularMapPodCrownOffsetUp(ringRadiusPx))
                .clip(RoundedCornerShape(99.dp))
                .background(p.panel.copy(alpha = 0.96f))
                .border(1.2f.dp, p.acc.copy(alpha = 0.65f), RoundedCornerShape(99.dp))
                .padding(horizontal = 11.dp, vertical = 3.dp)
        ) {
            Text(
                text = routeEta,
                color = p.ink,
                fontSize = 9.5.sp,
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.Bold
            )
        }
        }
    }
}

/** Sends a down/up media key pair through the AudioManager so the active media session receives it. */
internal fun dispatchMediaFallbackKey(ctx: Context, code: Int) {
    // "audio" is the string value of Context.AUDIO_SERVICE. Both events carry the same uptime
    // timestamp and a repeat count of 0, forming one press and release. dispatchMediaKeyEvent
    // hands them to the system, which routes them to the current media session.
    val am = ctx.getSystemService("audio") as AudioManager
    val now = SystemClock.uptimeMillis()
    am.dispatchMediaKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0))
    am.dispatchMediaKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0))
}

/**
 * Circular media pod: a native-audio transport cluster (art, track text, prev/play/next,
 * song search and voice), or an embedded porthole with crown buttons for other sources.
 */
@Composable
fun BespokeCircularMediaPod(
    modifier: Modifier,
    embeddedMediaApp: AppEntry?,
    embeddedWebApp: WebAppEntry?,
    mediaHint: String?,
    onOpenMediaPicker: () -> Unit,
    onClearMediaApp: () -> Unit,
    onExpand: () -> Unit,
    portholeFallback: @Composable (Modifier, Boolean) -> Unit,
) {
    val pal = LocalAmni.current
    val appCtx = LocalContext.current
    val density = LocalDensity.current

    // All three flows are collected as Compose state. Any change in now-playing or in the
    // streamer's armed or streaming flags recomposes the pod.
    val nowPlaying by MediaSessionBridge.nowPlaying.collectAsState()
    val audioArmed by AaAudioStreamer.armed.collectAsState()
    val audioStreaming by AaAudioStreamer.streaming.collectAsState()

    // The search visibility, the typed query and the voice status belong to this pod only. They
    // reset when it leaves composition.
    var searchExpanded by remember { mutableStateOf(false) }
    var searchQuery by remember { mutableStateOf("") }
    var voiceStatus by remember { mutableStateOf<String?>(null) }

    // Native audio = no embedded web app, and either no media app or an audio/media app.
    val isNativeAudio = embeddedWebApp == null &&
        (embeddedMediaApp == null ||
            MediaBrowserHub.isAudioApp(appCtx, embeddedMediaApp.packageName) ||
            embeddedMediaApp.category == AppCategory.MEDIA)

    // Search and voice queries are played through this package. It is the embedded app if there is
    // one, otherwise the current session's app, otherwise a fixed default package name.
    val activePkg = embeddedMediaApp?.packageName
        ?: nowPlaying?.pkg
        ?: "com.spotify.music"

    // The badge falls through the embedded app's label, a non-blank session label, the caller's
    // hint and then fixed text. A blank session label is skipped, but a blank hint is not.
    val appBadge = embeddedMediaApp?.label
        ?: nowPlaying?.appLabel?.takeIf { it.isNotBlank() }
        ?: mediaHint
        ?: "Spotify / Audio"

    // Only an explicit true counts as playing. A missing session reads as paused.
    val playing = nowPlaying?.playing == true

    // When the session has no title or artist, the pod shows prompt text. An embedded app changes
    // that text to name the app and report it ready, instead of pointing at the play and search
    // buttons.
    val trackTitle = nowPlaying?.title?.takeIf { it.isNotBlank() }
        ?: if (embeddedMediaApp != null) "Ready · ${embeddedMediaApp.label}"
        else "Tap ▶ or 🔎 Song"

    val trackArtist = nowPlaying?.artist?.takeIf { it.isNotBlank() }
        ?: if (embeddedMediaApp != null) "✓ Signed in on phone"
        else "Tap badge to switch app"

    // An icon is looked up only for an embedded app. Otherwise, when there is no album art, the
    // art slot falls back to the note icon.
    val appIcon = if (embeddedMediaApp != null) rememberAppIcon(embeddedMediaApp.packageName) else null

    val keyboardVisible = searchExpanded
    val searchText = searchQuery
    val searchLabel = "Search song, artist, or playlist in $appBadge…"

    // The shared dash keyboard is bound only while search is expanded. Typed input is capped at 64
    // characters. Enter trims the query and plays it only when something is left, and it closes
    // search either way, so an empty enter just dismisses the keyboard.
    BindDashKeyboard(
        enabled = keyboardVisible,
        spec = DashKeyboardSpec(
            id = "circular_turntable_search",
            preview = searchText,
            voiceStatus = voiceStatus,
            placeholder = searchLabel,
            enterLabel = "PLAY ↵",
            onText = { ch ->
                searchQuery = (searchQuery + ch).take(64)
            },
            onBackspace = { searchQuery = searchQuery.dropLast(1) },
            onClear = { searchQuery = "" },
            onEnter = {
                val q = searchQuery.trim()
                if (q.isNotEmpty()) {
                    MediaBrowserHub.wakeAndPlay(appCtx, activePkg, q)
                }
                searchExpanded = false
            },
            onVoice = {
                VoiceSearch.listen(
                    appCtx,
                    { voiceStatus = it },
                    { said ->
                        voiceStatus = null
                        // A null voice result leaves the keyboard open and the query unchanged.
                        // Any other result is copied into the query, capped at 64 characters, but
                        // the full phrase is what gets played, and then search closes.
                        if (said == null) return@listen
                        searchQuery = said.take(64)
                        MediaBrowserHub.wakeAndPlay(appCtx, activePkg, said)
                        searchExpanded = false
                    },
                )
            },
            onClose = { searchExpanded = false },
        ),
    )

    BoxWithConstraints(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        val boxW = maxWidth
        val boxH = maxHeight
        // This follows the map pod's sizing from the smaller side in one step. A 200 dp slot gives
        // a 196 dp pod, 13.3 dp padding and an inner radius of 98 − 5.6 = 92.4 dp for the crown
        // buttons.
        val podSize = (minOf(boxW, boxH) - 4.dp).coerceAtLeast(154.dp)
        val pad = (podSize * 0.068f).coerceIn(11.dp, 20.dp)
        val innerRadius = with(density) { ((podSize * 0.5f) - pad * 0.42f).toPx() }

        // An embedded web app, or a media app that is neither an audio app nor in the media
        // category, gets the porthole. The porthole shows the caller's fallback content in a
        // circle with a source label and clear and expand buttons.
        if (!isNativeAudio) {
            Box(Modifier.size(podSize), contentAlignment = Alignment.Center) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(pad)
                        .shadow(10.dp, CircleShape)
                        .clip(CircleShape)
                        .background(pal.panel)
                        .border(2.dp, pal.accentBrush, CircleShape),
                    contentAlignment = Alignment.TopStart,
                ) {
                    portholeFallback(Modifier.fillMaxSize(), true)
                }
                // For a web app, its emoji and label replace the badge. Otherwise the label uses
                // the same badge text as the native view.
                val ringLabelText = if (embeddedWebApp != null) {
                    "${embeddedWebApp.emoji} ${embeddedWebApp.label}"
                } else appBadge
                Box(
                    modifier = Modifier
                        .offset {
                            // The label sits left of and below the centre by 18% and 36% of the
                            // inner radius. A 92 px radius places it at (−17, 33) px.
                            IntOffset(
                                (-innerRadius * 0.18f).roundToInt(),
                                (innerRadius * 0.36f).roundToInt(),
                            )
                        }
                        .clip(RoundedCornerShape(99.dp))
                        .background(pal.panel.copy(alpha = 0.96f))
                        .border(1.dp, pal.acc, RoundedCornerShape(99.dp))
                        .clickable(onClick = { onOpenMediaPicker() })
                        .padding(horizontal = 10.dp, vertical = 3.dp),
                ) {
                    Text(
                        ringLabelText,
                        color = pal.acc,
                        fontSize = 9.sp,
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // The clear button sits lower left at 142° and the expand button lower right at
                // 38°, both on the inner radius.
                PolarCrownButton(
                    radiusPx = innerRadius,
                    angleDeg = 142f,
                    label = "✕",
                    onClick = onClearMediaApp,
                )
                PolarCrownButton(
                    radiusPx = innerRadius,
                    angleDeg = 38f,
                    label = "⤢",
                    onClick = onExpand,
                )
            }
        } else {
            // The art and transport sizes scale with the pod and are clamped, and below 215 dp the
            // layout counts as cramped and shrinks its text and buttons. A 196 dp pod gives 70.6
            // dp art, 31.4 dp transport buttons and the cramped sizes.
            val artSize = (podSize * 0.36f).coerceIn(54.dp, 124.dp)
            val transportSize = (podSize * 0.16f).coerceIn(30.dp, 44.dp)
            val cramped = podSize < 215.dp

            Box(Modifier.size(podSize), contentAlignment = Alignment.Center) {
                // Ring reflects the playback state.
                Canvas(Modifier.fillMaxSize()) {
                    // drawCircle without a radius uses half the smaller canvas side and is
                    // centred, so the hairline traces the pod edge. The accent ring is drawn over
                    // it only while playing.
                    drawCircle(
                        color = pal.hairline,
                        style = Stroke(width = 1.dp.toPx()),
                    )
                    if (playing) {
                        drawCircle(
                            brush = pal.accentBrush,
                            style = Stroke(width = 1.5.dp.toPx()),
                        )
                    }
                }

                // Header, transport and title/search rows spread over the circle.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = podSize * 0.13f, vertical = podSize * 0.11f),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // TOP ROW — source chip + audio route pill.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The source chip is capped at 46% of the pod width and ends in an
                        // ellipsis when the text is too long. A tap opens the media picker.
                        Box(
                            modifier = Modifier
                                .widthIn(max = podSize * 0.46f)
                                .clip(RoundedCornerShape(99.dp))
                                .background(pal.accDim)
                                .border(1.dp, pal.acc.copy(alpha = 0.65f), RoundedCornerShape(99.dp))
                                .clickable(onClick = { onOpenMediaPicker() })
                                .padding(horizontal = 8.dp, vertical = 3.dp),
                        ) {
                            Text(
                                "✓ $appBadge",
                                color = pal.acc,
                                fontSize = if (cramped) 8.5.sp else 9.5.sp,
                                fontFamily = FontFamily.Monospace,
                                fontWeight = FontWeight.Bold,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                        }
                        // The audio route text prefers the streaming state, then the armed state,
                        // then the Bluetooth label. A tap asks the streamer to set the opposite of
                        // the armed value read in this composition.
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(99.dp))
                                .background(
                                    if (audioArmed) pal.accDim else pal.panel2,
                                )
                                .border(
                                    1.dp,
                                    if (audioArmed) pal.acc else pal.hairline,
                                    RoundedCornerShape(99.dp),
                                )
                                .clickable(onClick = { AaAudioStreamer.setArmed(appCtx, !audioArmed) })
                                .padding(horizontal = 7.dp, vertical = 3.dp),
                        ) {
                            Text(
                                if (audioStreaming) "🔊 LIVE" else if (audioArmed) "🔊 USB" else "🔊 BT",
                                color = if (audioArmed) pal.acc else pal.soft,
                                fontSize = 8.5.sp,
                                fontFamily = FontFamily.Monospace,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }

                    // TRANSPORT — prev / artwork / next.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The previous, play-pause and next handlers are built on each composition
                        // from the embedded app and the context, so they follow whichever app is
                        // embedded at the time.
                        Box(
                            modifier = Modifier
                                .size(transportSize)
                                .clip(CircleShape)
                                .background(pal.panel2)
                                .border(1.dp, pal.hairline, CircleShape)
                                .clickable(onClick = BespokeCircularMediaPodPreviousAction(embeddedMediaApp, appCtx)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                imageVector = Icons.Rounded.SkipPrevious,
                                contentDescription = "Prev",
                                modifier = Modifier.size(transportSize * 0.56f),
                                tint = pal.ink,
                            )
                        }
                        // The art circle also acts as a play-pause button. Its border turns from
                        // the second line colour to the accent while playing.
                        Box(
                            modifier = Modifier
                                .size(artSize)
                                .shadow(9.dp, CircleShape)
                                .clip(CircleShape)
                                .background(pal.accDim)
                                .border(
                                    2.dp,
                                    if (playing) pal.acc else pal.line2,
                                    CircleShape,
                                )
                                .clickable(onClick = BespokeMediaPlayPauseAction(embeddedMediaApp, appCtx)),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Album art first, then the app icon, then a generic note.
                            val artBitmap = nowPlaying?.art
                            if (artBitmap != null) {
                                Image(
                                    bitmap = artBitmap.asImageBitmap(),
                                    contentDescription = null,
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop,
                                )
                            } else if (appIcon != null) {
                                Image(
                                    bitmap = appIcon,
                                    contentDescription = null,
                                    modifier = Modifier
                                        .size(artSize * 0.62f)
                                        .clip(CircleShape),
                                )
                            } else {
                                Icon(
                                    Icons.Rounded.MusicNote,
                                    contentDescription = null,
                                    modifier = Modifier.size(artSize * 0.48f),
                                    tint = pal.acc,
                                )
                            }
                            // A disc of at least 22% of the art size, and never under 12 dp, is
                            // the last child in the box, so it sits on top of the centre of the
                            // artwork, icon or note.
                            Box(
                                modifier = Modifier
                                    .size((artSize * 0.22f).coerceAtLeast(12.dp))
                                    .clip(CircleShape)
                                    .background(pal.bg.copy(alpha = 0.88f))
                                    .border(1.5.dp, pal.acc, CircleShape),
                            )
                        }
                        Box(
                            modifier = Modifier
                                .size(transportSize)
                                .clip(CircleShape)
                                .background(pal.panel2)
                                .border(1.dp, pal.hairline, CircleShape)
                                .clickable(onClick = BespokeMediaNextAction(embeddedMediaApp, appCtx)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                imageVector = Icons.Rounded.SkipNext,
                                contentDescription = "Next",
                                modifier = Modifier.size(transportSize * 0.56f),
                                tint = pal.ink,
                            )
                        }
                    }

                    // TITLE + SEARCH + PLAY — bottom.
                    Column(
                        modifier = Modifier
                            .widthIn(max = podSize * 0.72f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The title is held to a single centred line with an ellipsis, so long
                        // track names cannot push the controls out of the circle.
                        Text(
                            trackTitle,
                            color = pal.ink,
                            fontSize = if (cramped) 11.5.sp else 13.5.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        // While voice recognition reports a status, that text replaces the artist
                        // line in the accent colour. The artist line returns once the result
                        // callback clears the status.
                        Text(
                            voiceStatus ?: trackArtist,
                            color = if (voiceStatus != null) pal.acc else pal.soft,
                            fontSize = if (cramped) 9.5.sp else 10.5.sp,
                            textAlign = TextAlign.Center,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )

                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // This toggles the same flag that enables the keyboard binding above,
                            // so the button both opens and closes the on-screen keyboard. It stays
                            // accent-filled while search is open.
                            Box(
                                modifier = Modifier
                                    .size(if (cramped) 29.dp else 34.dp)
                                    .clip(CircleShape)
                                    .background(if (searchExpanded) pal.acc else pal.panel2)
                                    .border(1.dp, pal.acc.copy(alpha = 0.65f), CircleShape)
                                    .clickable(onClick = { searchExpanded = !searchExpanded }),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text("🔎", fontSize = if (cramped) 11.sp else 12.5.sp)
                            }
                            // The large play button uses a separate handler from the art circle,
                            // built from the same app and context. Its glyph follows the same
                            // playing flag.
                            Box(
                                modifier = Modifier
                                    .size(if (cramped) 36.dp else 44.dp)
                                    .shadow(6.dp, CircleShape)
                                    .clip(CircleShape)
                                    .background(pal.accentBrush)
                                    .clickable(onClick = BespokeMediaPlayPauseAltAction(embeddedMediaApp, appCtx)),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    if (playing) "❚❚" else "▶",
                                    color = pal.onAcc,
                                    fontSize = if (cramped) 13.sp else 15.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                            // This voice button works without the keyboard. It reports status into
                            // the same field, and a non-null result is played at once without
                            // changing the query or opening search.
                            Box(
                                modifier = Modifier
                                    .size(if (cramped) 29.dp else 34.dp)
                                    .clip(CircleShape)
                                    .background(if (voiceStatus != null) pal.acc else pal.accDim)
                                    .border(1.dp, pal.acc.copy(alpha = 0.65f), CircleShape)
                                    .clickable(onClick = {
                                        VoiceSearch.listen(
                                            appCtx,
                                            { voiceStatus = it },
                                            { said ->
                                                voiceStatus = null
                                                if (said != null) MediaBrowserHub.wakeAndPlay(appCtx, activePkg, said)
                                            },
                                        )
                                    }),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text("🎤", fontSize = if (cramped) 11.sp else 12.5.sp)
                            }
                        }
                    }
                }

                // The native view has only the expand crown, at lower right. The clear button
                // exists only in the porthole view.
                PolarCrownButton(
                    radiusPx = innerRadius,
                    angleDeg = 38f,
                    label = "⤢",
                    onClick = onExpand,
                )
            }
        }
    }

}

// Circular weather dial: sizes itself to the space it is given and shows the
// emoji, temperature and label of the current weather.
@Composable
fun CircularWeatherDial(now: WeatherNow?, modifier: Modifier = Modifier) {
    val p = LocalAmni.current
    BoxWithConstraints(modifier, Alignment.Center) {
        // The dial is 2 dp under the smaller side and never below 86 dp. Under 124 dp it is
        // compact. A 90 dp slot gives an 88 dp compact dial, which drops the label line and
        // shrinks the emoji and temperature to 16 sp.
        val dialSize = (minOf(maxWidth, maxHeight) - 2.dp).coerceAtLeast(86.dp)
        // Small dials use smaller text and drop the label line.
        val compact = dialSize < 124.dp
        Box(Modifier.size(dialSize), contentAlignment = Alignment.Center) {
            Canvas(Modifier.fillMaxSize()) {
                // The outline ring uses the soft colour. Its radius defaults to half the dial, so
                // the stroke straddles the edge.
                drawCircle(color = p.soft, style = Stroke(width = 2.dp.toPx()))
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // With no weather reading, a fixed emoji and "--" for the temperature keep the
                // dial filled.
                Text(now?.emoji ?: "🌤️", fontSize = if (compact) 16.sp else 22.sp)
                Text(
                    "${now?.tempF ?: "--"}°",
                    color = p.ink,
                    fontWeight = FontWeight.Bold,
                    fontSize = if (compact) 16.sp else 21.sp,
                    fontFamily = FontFamily.Monospace
                )
                if (!compact) {
                    // The label is one line, capped at 70% of the dial width so it stays inside
                    // the ring.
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

/**
 * Round quick-launch pod. Up to four app bubbles sit on a dashed ring around a central button that
 * opens the full app list.
 */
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
        // For each key in turn, the first app whose package name contains that key, ignoring case,
        // is taken. The rest of the list is appended, duplicates by package are dropped, and the
        // first four are kept. For [x.music, y.notes, z.youtube] this gives z.youtube, x.music,
        // y.notes, and a package that matches two keys is kept once. remember recomputes only when
        // allApps stops being equal to the previous list.
        val preferred = listOf("spotify", "youtube", "amniscient.map", "music", "netflix", "haven")
            .mapNotNull { key ->
                allApps.firstOrNull { it.packageName.contains(key, ignoreCase = true) }
            }
            .distinctBy { it.packageName }
        (preferred + allApps).distinctBy { it.packageName }.take(4)
    }
    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        // The pod is 2 dp under the smaller side and at least 94 dp. Bubbles are a quarter of it,
        // within 26–42 dp, and sit on a circle of 30% of the pod. A 120 dp pod gives 30 dp bubbles
        // on a 36 dp radius.
        val podSize = (minOf(maxWidth, maxHeight) - 2.dp).coerceAtLeast(94.dp)
        val bubble = (podSize * 0.25f).coerceIn(26.dp, 42.dp)
        val radiusPx = with(density) { (podSize * 0.3f).toPx() }
        Box(Modifier.size(podSize), contentAlignment = Alignment.Center) {
            Canvas(Modifier.fillMaxSize()) {
                // The dash intervals are raw pixels, 8 on and 5 off, so dashes look shorter on
                // denser screens. A fainter solid ring is drawn at 1.24 times the radius.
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
            // The bubbles fill upper left, upper right, lower left and lower right in that order.
            // index % 4 keeps the lookup inside the array, and picks holds at most four entries.
            val angles = floatArrayOf(-135f, -45f, 135f, 45f)
            picks.forEachIndexed { index, app ->
                val rad = (angles[index % 4] * 0.017453292f).toDouble()
                val dx = (cos(rad).toFloat() * radiusPx).roundToInt()
                val dy = (sin(rad).toFloat() * radiusPx).roundToInt()
                // The icon is fetched per package inside the loop. When none is available, the
                // bubble shows the label's first character, uppercased with the root locale.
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
                    if (icon != null) {
                        Image(
                            bitmap = icon,
                            contentDescription = app.label,
                            modifier = Modifier.size(bubble * 0.72f).clip(CircleShape),
                        )
                    } else {
                        Text(
                            app.label.take(1).uppercase(Locale.ROOT),
                            color = p.acc,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
            // The centre button is 27% of the pod and at least 28 dp. It is emitted after the
            // bubbles and sits on the ring's centre.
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

/**
 * Media deck: for non-audio sources the caller's fallback media sits in a glass box; otherwise a
 * pill-shaped now-playing band with source chips, song search, quick picks and transport controls.
 */
@Composable
fun CapsuleMediaDeck(
    modifier: Modifier,
    embeddedMediaApp: AppEntry?,
    embeddedWebApp: WebAppEntry?,
    mediaHint: String?,
    onOpenMediaPicker: () -> Unit,
    onExpand: () -> Unit,
    fallbackMedia: @Composable (Modifier, Boolean) -> Unit,
) {
    val entry = embeddedMediaApp
    val accent = LocalAmni.current
    val ctx = LocalContext.current
    val notif: NowPlaying? by MediaSessionBridge.nowPlaying.collectAsState()
    val usbArmed by AaAudioStreamer.armed.collectAsState()
    val usbStreaming by AaAudioStreamer.streaming.collectAsState()
    var kbOpen by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    var voiceStatus by remember { mutableStateOf<String?>(null) }

    // This uses the same rule as the media pod. When it fails, the deck shows the caller's
    // fallback content in a glass box instead of the now-playing band.
    val audioShellActive =
        embeddedWebApp == null &&
            (entry == null ||
                MediaBrowserHub.isAudioApp(ctx, entry.packageName) ||
                entry.category == AppCategory.MEDIA)
    val useGlassMedia = audioShellActive

    // The package falls back the same way as in the pod. The label ends in a shorter fixed name
    // when neither the app, the session nor the hint gives one.
    val pkg = entry?.packageName ?: notif?.pkg ?: "com.spotify.music"
    val label = entry?.label ?: notif?.appLabel?.takeIf { it.isNotBlank() } ?: (mediaHint ?: "Spotify")
    val playing = notif?.playing == true
    // With no session title, an embedded app is reported as signed in. The artist line has one
    // fixed fallback whether or not an app is embedded.
    val title =
        notif?.title?.takeIf { it.isNotBlank() }
            ?: (if (entry != null) "✓ ${entry.label} Signed In" else "Tap ▶ or 🔎 Song")
    val artist =
        notif?.artist?.takeIf { it.isNotBlank() }
            ?: "Phone session synced · tap SOURCE to switch"
    // The icon is looked up only for an embedded app. The art circle otherwise falls back to the
    // note icon when there is no album art.
    val iconBmp = entry?.let { rememberAppIcon(it.packageName) }

    // Unlike the pod, enter checks for non-blank text before trimming and playing, and only a
    // recognised voice phrase closes the keyboard. Input is still capped at 64 characters, and
    // enter always closes.
    val dashKb =
        DashKeyboardSpec(
            id = "capsule_deck_search",
            preview = query,
            voiceStatus = voiceStatus,
            placeholder = "Play any song, artist, or mix in $label…",
            enterLabel = "PLAY ↵",
            onText = { query = (query + it).take(64) },
            onBackspace = { query = query.dropLast(1) },
            onClear = { query = "" },
            onEnter = {
                if (query.isNotBlank()) MediaBrowserHub.wakeAndPlay(ctx, pkg, query.trim())
                kbOpen = false
            },
            onVoice = {
                VoiceSearch.listen(
                    ctx,
                    onStatus = { voiceStatus = it },
                    onResult = { said ->
                        voiceStatus = null
                        if (said.isNullOrBlank()) {
                            // A null or blank result leaves a retry message in the status line,
                            // which replaces the artist text, and the keyboard stays open. The
                            // message stays until a later voice attempt reports a new status.
                            voiceStatus = "didn't catch that — try again"
                        } else {
                            MediaBrowserHub.wakeAndPlay(ctx, pkg, said)
                            kbOpen = false
                        }
                    },
                )
            },
            onClose = { kbOpen = false },
        )
    // The keyboard is bound only while kbOpen is true. The song chip opens it. Enter, close, or a
    // recognised voice query in the keyboard shuts it.
    BindDashKeyboard(enabled = kbOpen, spec = dashKb)

    if (!useGlassMedia) {
        Box(
            modifier =
                modifier
                    .clip(RoundedCornerShape(30.dp))
                    .background(Brush.horizontalGradient(listOf(accent.glassA, accent.glassB)))
                    .border(1.4.dp, accent.acc.copy(alpha = 0.55f), RoundedCornerShape(30.dp))
                    .padding(7.dp),
        ) { fallbackMedia(Modifier.fillMaxSize(), true) }
    } else {
        // The padding comes before BoxWithConstraints in the modifier chain, so maxHeight inside
        // excludes the 7 dp top and bottom insets.
        BoxWithConstraints(
            modifier =
                modifier
                    .shadow(elevation = 8.dp, shape = RoundedCornerShape(999.dp))
                    .clip(RoundedCornerShape(999.dp))
                    .background(Brush.horizontalGradient(listOf(accent.panel2, accent.panel, accent.panel2)))
                    .border(1.4.dp, accent.acc.copy(alpha = 0.55f), RoundedCornerShape(999.dp))
                    .padding(horizontal = 8.dp, vertical = 7.dp),
        ) {
            // The art circle and the play button share this size: the inner height minus 2 dp,
            // clamped to 48–98 dp. A 104 dp deck leaves 90 dp inside and gives 88 dp.
            val artSize = (maxHeight - 2.dp).coerceIn(48.dp, 98.dp)
            Row(
                Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Here a tap on the art opens the media picker instead of toggling playback as it
                // does in the pod.
                Box(
                    Modifier
                        .size(artSize)
                        .clip(CircleShape)
                        .background(accent.accDim)
                        .border(2.dp, if (playing) accent.acc else accent.hairline, CircleShape)
                        .clickable(onClick = onOpenMediaPicker),
                    contentAlignment = Alignment.Center,
                ) {
                    val art = notif?.art
                    if (art != null) {
                        Image(
                            bitmap = art.asImageBitmap(),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    } else if (iconBmp != null) {
                        Image(
                            bitmap = iconBmp,
                            contentDescription = null,
                            modifier = Modifier.size(artSize * 0.62f).clip(CircleShape),
                        )
                    } else {
                        Icon(Icons.Rounded.MusicNote, null, modifier = Modifier.size(artSize * 0.45f), tint = accent.acc)
                    }
                }
                // The weighted middle column takes all the width left after the art and the
                // transport group, so the text shrinks first on narrow decks.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "✓ ${label.uppercase()}",
                            color = accent.acc,
                            fontSize = 9.5.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace,
                            modifier = Modifier.clickable(onClick = onOpenMediaPicker),
                        )
                        // This chip calls toggle on the streamer instead of setting an explicit
                        // value. It shows the same streaming, armed and Bluetooth states as the
                        // pod.
                        Box(
                            Modifier
                                .clip(RoundedCornerShape(99.dp))
                                .background(if (usbArmed) accent.accDim else accent.panel2)
                                .border(1.dp, if (usbArmed) accent.acc else accent.hairline, RoundedCornerShape(99.dp))
                                .clickable { AaAudioStreamer.toggle(ctx) }
                                .padding(horizontal = 7.dp, vertical = 2.dp),
                        ) {
                            Text(
                                if (usbStreaming) "🔊 LIVE" else if (usbArmed) "🔊 USB" else "🔊 BT",
                                color = if (usbArmed) accent.acc else accent.soft,
                                fontSize = 8.5.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace,
                            )
                        }
                        Box(
                            Modifier
                                .clip(RoundedCornerShape(99.dp))
                                .background(accent.panel2)
                                .border(1.dp, accent.hairline, RoundedCornerShape(99.dp))
                                .clickable { kbOpen = true }
                                .padding(horizontal = 7.dp, vertical = 2.dp),
                        ) {
                            Text(
                                "🔎 SONG",
                                color = accent.ink,
                                fontSize = 8.5.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace,
                            )
                        }
                        // A non-blank phrase from this voice chip is played directly. A blank or
                        // null one only clears the status, with no retry message and no keyboard.
                        Box(
                            Modifier
                                .clip(RoundedCornerShape(99.dp))
                                .background(accent.accDim)
                                .border(1.dp, accent.acc.copy(alpha = 0.6f), RoundedCornerShape(99.dp))
                                .clickable {
                                    VoiceSearch.listen(
                                        ctx,
                                        onStatus = { voiceStatus = it },
                                        onResult = { q ->
                                            voiceStatus = null
                                            if (!q.isNullOrBlank()) MediaBrowserHub.wakeAndPlay(ctx, pkg, q)
                                        },
                                    )
                                }
                                .padding(horizontal = 7.dp, vertical = 2.dp),
                        ) { Text("🎤", fontSize = 9.5.sp) }
                        // The expand chip forwards the caller's callback, which the layout host
                        // keys to the media pane.
                        Box(
                            Modifier
                                .clip(RoundedCornerShape(99.dp))
                                .background(accent.panel2)
                                .border(1.dp, accent.hairline, RoundedCornerShape(99.dp))
                                .clickable { onExpand() }
                                .padding(horizontal = 7.dp, vertical = 2.dp),
                        ) { Text("⤢", color = accent.ink, fontSize = 9.sp, fontWeight = FontWeight.Bold) }
                    }
                    Text(
                        title,
                        color = accent.ink,
                        fontSize = 13.5.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Horizontal scrolling lets the artist line and the quick-pick chips run wider
                    // than the column without wrapping or clipping the chips.
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            voiceStatus ?: artist,
                            color = if (voiceStatus != null) accent.acc else accent.soft,
                            fontSize = 10.5.sp,
                            maxLines = 1,
                        )
                        // Quick-pick chips that start the named mix in the active player
                        for (pick in listOf("Liked Songs", "Driving Mix", "Chill Mix")) {
                            // Each chip passes its own label to the active package as the search
                            // query.
                            Box(
                                Modifier
                                    .clip(RoundedCornerShape(99.dp))
                                    .background(accent.panel)
                                    .border(1.dp, accent.hairline, RoundedCornerShape(99.dp))
                                    .clickable { MediaBrowserHub.wakeAndPlay(ctx, pkg, pick) }
                                    .padding(horizontal = 7.dp, vertical = 2.dp),
                            ) {
                                Text(
                                    "▶ $pick",
                                    color = accent.acc,
                                    fontSize = 8.5.sp,
                                    fontWeight = FontWeight.Bold,
                                    fontFamily = FontFamily.Monospace,
                                )
                            }
                        }
                    }
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier
                            .size(34.dp)
                            .clip(CircleShape)
                            .background(accent.panel)
                            .border(1.dp, accent.hairline, CircleShape)
                            .clickable(onClick = BespokeCircularMediaPodPreviousAction(entry, ctx)),
                        contentAlignment = Alignment.Center,
                    ) { Icon(Icons.Rounded.SkipPrevious, "Prev", modifier = Modifier.size(18.dp), tint = accent.ink) }
                    // The play button matches the art size and uses the same play-pause handler as
                    // the pod's art circle. Previous and next are fixed at 34 dp.
                    Box(
                        Modifier
                            .size(artSize)
                            .clip(CircleShape)
                            .background(accent.accentBrush)
                            .clickable(onClick = BespokeMediaPlayPauseAction(entry, ctx)),
                        contentAlignment = Alignment.Center,
                    ) { Text(if (playing) "❚❚" else "▶", color = accent.onAcc, fontSize = 17.sp, fontWeight = FontWeight.Bold) }
                    Box(
                        Modifier
                            .size(34.dp)
                            .clip(CircleShape)
                            .background(accent.panel)
                            .border(1.dp, accent.hairline, CircleShape)
                            .clickable(onClick = BespokeMediaNextAction(entry, ctx)),
                        contentAlignment = Alignment.Center,
                    ) { Icon(Icons.Rounded.SkipNext, "Next", modifier = Modifier.size(18.dp), tint = accent.ink) }
                }
            }
        }
    }
}

/**
 * Lays out the dashboard for the chosen tile layout. Each branch decides from the layout and from
 * whether the padded box is taller than wide. The caller's map, media and widgets slots go either
 * straight into bordered boxes or into the round pods, deck, drum and chamfered pods of this file,
 * with the dials filling side columns or rows.
 */
@Composable
fun BespokeLayoutHost(
    layout: TileLayout, pad: Dp, gap: Dp, dense: Boolean, swapMapMedia: Boolean,
    location: Location?, speedMph: Int, route: RouteResult?, weather: WeatherNow?, cfg: DriveConfig,
    hasAmniMap: Boolean, useAmniMap: Boolean, carSurface: Boolean,
    embeddedMediaApp: AppEntry?,
    embeddedWebApp: WebAppEntry?,
    mediaHint: String?,
    allApps: List<AppEntry>,
    onQuickLaunch: (AppEntry) -> Unit,
    onOpenAllApps: () -> Unit,
    onOpenOrbSearch: () -> Unit,
    onVoice: (() -> Unit)?,
    onOpenMapStudio: () -> Unit,
    onToggleAmniMap: () -> Unit,
    onOpenMediaPicker: () -> Unit,
    onClearMediaApp: () -> Unit,
    onToggleExpand: (String) -> Unit,
    map: @Composable (Modifier, Boolean) -> Unit,
    media: @Composable (Modifier, Boolean) -> Unit,
    widgets: @Composable (Modifier) -> Unit,
) {
    val theme = LocalAmni.current

    // Both pod lambdas capture every host argument, so each branch can place a pod with only a
    // modifier. remember, keyed on onToggleExpand, keeps each expand lambda the same object until
    // the callback changes, and each one forwards a fixed MAP or MEDIA key.
    val mapDialPod: @Composable (Modifier) -> Unit = { mod ->
        BespokeCircularMapPod(
            modifier = mod,
            location = location,
            speedMph = speedMph,
            route = route,
            hasAmniMap = hasAmniMap,
            useAmniMap = useAmniMap,
            carSurface = carSurface,
            onOpenSearch = onOpenOrbSearch,
            onVoice = onVoice,
            onOpenStudio = onOpenMapStudio,
            onToggleEngine = onToggleAmniMap,
            onExpand = remember(onToggleExpand) { { onToggleExpand("MAP") } },
            mapContent = map
        )
    }
    val mediaDialPod: @Composable (Modifier) -> Unit = { mod ->
        BespokeCircularMediaPod(
            modifier = mod,
            embeddedMediaApp = embeddedMediaApp,
            embeddedWebApp = embeddedWebApp,
            mediaHint = mediaHint,
            onOpenMediaPicker = onOpenMediaPicker,
            onClearMediaApp = onClearMediaApp,
            onExpand = remember(onToggleExpand) { { onToggleExpand("MEDIA") } },
            portholeFallback = media
        )
    }

    // pad insets every layout. maxWidth and maxHeight below are measured inside that padding.
    BoxWithConstraints(Modifier.fillMaxSize().padding(pad)) {
        // The box counts as portrait only when it is more than 5% taller than wide. 400 by 800 dp
        // is portrait, while 800 by 820 dp is not, since 820 is under 840.
        val tallPortrait = maxHeight > maxWidth * 1.05f
        when (layout) {
            TileLayout.DRUM_3D -> {
                // The drum gets the first preset whose light flag matches the current theme, and
                // the dark preset if none matches. The map is passed false and the media the dense
                // flag.
                val uiThemeDrum = AmniPreset.entries.firstOrNull { it.light == theme.isLight }
                    ?: AmniPreset.AMNI_DARK
                HeliumDrumCockpit(
                    theme = UiTheme(uiThemeDrum),
                    speedMph = speedMph,
                    weather = weather,
                    mapContent = { mod -> map(mod, false) },
                    mediaContent = { mod -> media(mod, dense) },
                    appsContent = { mod -> CircularRotaryAppsPod(allApps, onQuickLaunch, onOpenAllApps, mod) },
                    onOpenSettings = onOpenMapStudio,
                    modifier = Modifier.fillMaxSize()
                )
            }
            // Twin chrono: map and media dials flank a centre stack of speed and weather dials;
            // in portrait they stack with a row of speed, weather and app dials between them.
            TileLayout.TWIN_CHRONO -> {
                // The map and media dials swap places when swapMapMedia is set. In portrait the
                // map slot's 1.1 weight and the media slot's 1.05 weight stay with their
                // positions, not with the content.
                if (tallPortrait) {
                    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(gap), horizontalAlignment = Alignment.CenterHorizontally) {
                        if (!swapMapMedia) {
                            mapDialPod(Modifier.weight(1.1f).fillMaxWidth())
                        } else {
                            mediaDialPod(Modifier.weight(1.1f).fillMaxWidth())
                        }
                        // A fixed 94 dp row holds three 90 dp dials spread evenly between the two
                        // large pods.
                        Row(Modifier.height(94.dp).fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
                            CircularSpeedChrono(speedMph, route, Modifier.size(90.dp))
                            CircularWeatherDial(weather, Modifier.size(90.dp))
                            CircularRotaryAppsPod(allApps, onQuickLaunch, onOpenAllApps, Modifier.size(90.dp))
                        }
                        if (!swapMapMedia) {
                            mediaDialPod(Modifier.weight(1.05f).fillMaxWidth())
                        } else {
                            mapDialPod(Modifier.weight(1.05f).fillMaxWidth())
                        }
                    }
                } else {
                    // The centre spine is 34% of the height, clamped to 92–148 dp. A 360 dp tall
                    // box gives 122.4 dp. The two dial pods share the remaining width equally.
                    val spineW = (maxHeight * 0.34f).coerceIn(92.dp, 148.dp)
                    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.CenterVertically) {
                        if (!swapMapMedia) mapDialPod(Modifier.weight(1f).fillMaxHeight()) else mediaDialPod(Modifier.weight(1f).fillMaxHeight())
                        Column(Modifier.width(spineW).fillMaxHeight(), verticalArrangement = Arrangement.SpaceEvenly, horizontalAlignment = Alignment.CenterHorizontally) {
                            CircularSpeedChrono(speedMph, route, Modifier.weight(1f).fillMaxWidth())
                            Spacer(Modifier.height(5.dp))
                            CircularWeatherDial(weather, Modifier.weight(1f).fillMaxWidth())
                        }
                        if (!swapMapMedia) mediaDialPod(Modifier.weight(1f).fillMaxHeight()) else mapDialPod(Modifier.weight(1f).fillMaxHeight())
                    }
                }
            }
            // Solar orbit: map dial at centre stage, speed and weather dials on one side,
            // media dial and app well on the other.
            TileLayout.SOLAR_ORBIT -> {
                // In both orientations the map dial keeps the largest slot, and this branch never
                // reads swapMapMedia.
                if (tallPortrait) {
                    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(gap), horizontalAlignment = Alignment.CenterHorizontally) {
                        mapDialPod(Modifier.weight(1.35f).fillMaxWidth())
                        Row(Modifier.weight(0.95f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
                            Column(Modifier.weight(0.85f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(gap), horizontalAlignment = Alignment.Start) {
                                CircularSpeedChrono(speedMph, route, Modifier.weight(1f).fillMaxWidth())
                                CircularWeatherDial(weather, Modifier.weight(1f).fillMaxWidth())
                            }
                            mediaDialPod(Modifier.weight(1.15f).fillMaxHeight())
                        }
                    }
                } else {
                    // The weights total 2.62, so the map gets about 49% of the width left after
                    // the gaps, with 0.62 and 0.72 shares on either side.
                    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(0.62f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(gap), horizontalAlignment = Alignment.CenterHorizontally) {
                            CircularSpeedChrono(speedMph, route, Modifier.weight(1f).fillMaxWidth())
                            CircularWeatherDial(weather, Modifier.weight(1f).fillMaxWidth())
                        }
                        mapDialPod(Modifier.weight(1.28f).fillMaxHeight())
                        Column(Modifier.weight(0.72f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(gap), horizontalAlignment = Alignment.CenterHorizontally) {
                            mediaDialPod(Modifier.weight(1.18f).fillMaxWidth())
                            CircularRotaryAppsPod(allApps, onQuickLaunch, onOpenAllApps, Modifier.weight(0.82f).fillMaxWidth())
                        }
                    }
                }
            }
            // Orb centre: the map dial sits in the middle; the dials and the media fill the rails.
            TileLayout.ORB_CENTER -> {
                // In portrait the media appears as the 104 dp capsule deck above a row of three 88
                // dp dials. In landscape the raw media slot sits in a bordered box instead of a
                // media dial.
                if (tallPortrait) {
                    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(gap), horizontalAlignment = Alignment.CenterHorizontally) {
                        mapDialPod(Modifier.weight(1.25f).fillMaxWidth())
                        CapsuleMediaDeck(
                            modifier = Modifier.height(104.dp).fillMaxWidth(),
                            embeddedMediaApp = embeddedMediaApp,
                            embeddedWebApp = embeddedWebApp,
                            mediaHint = mediaHint,
                            onOpenMediaPicker = onOpenMediaPicker,
                            onExpand = remember(onToggleExpand) { { onToggleExpand("MEDIA") } },
                            fallbackMedia = media
                        )
                        Row(Modifier.height(92.dp).fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                            CircularSpeedChrono(speedMph, route, Modifier.size(88.dp))
                            CircularWeatherDial(weather, Modifier.size(88.dp))
                            CircularRotaryAppsPod(allApps, onQuickLaunch, onOpenAllApps, Modifier.size(88.dp))
                        }
                    }
                } else {
                    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(0.58f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(gap), horizontalAlignment = Alignment.CenterHorizontally) {
                            CircularSpeedChrono(speedMph, route, Modifier.weight(1f).fillMaxWidth())
                            CircularWeatherDial(weather, Modifier.weight(1f).fillMaxWidth())
                        }
                        mapDialPod(Modifier.weight(1.15f).fillMaxHeight())
                        Box(
                            Modifier.weight(0.95f).fillMaxHeight()
                                .clip(RoundedCornerShape(34.dp))
                                .border(1.2.dp, theme.acc.copy(alpha = 0.45f), RoundedCornerShape(34.dp))
                        ) {
                            media(Modifier.fillMaxSize(), dense)
                        }
                    }
                }
            }
            // Horizon dials: full-bleed map with the speed and weather dials at the bottom left
            // and the media dial at the bottom right.
            TileLayout.HORIZON_DIALS -> {
                // The media dial is 46% of the smaller side, clamped to 138–224 dp, and the two
                // small dials are 56% of that, clamped to 84–118 dp. A 400 dp side gives 184 dp
                // and 103 dp. Both groups are pinned to the bottom corners over the full-bleed
                // map.
                val leftDia = (minOf(maxWidth, maxHeight) * 0.46f).coerceIn(138.dp, 224.dp)
                val halfDia = leftDia * 0.56f
                Box(Modifier.fillMaxSize()) {
                    Box(Modifier.fillMaxSize().clip(RoundedCornerShape(24.dp)).border(1.dp, theme.hairline, RoundedCornerShape(24.dp))) {
                        map(Modifier.fillMaxSize(), false)
                    }
                    Row(
                        Modifier.align(Alignment.BottomStart).padding(10.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Bottom
                    ) {
                        CircularSpeedChrono(speedMph, route, Modifier.size(halfDia.coerceIn(84.dp, 118.dp)))
                        CircularWeatherDial(weather, Modifier.size(halfDia.coerceIn(84.dp, 118.dp)))
                    }
                    Box(Modifier.align(Alignment.BottomEnd).padding(10.dp).size(leftDia)) {
                        mediaDialPod(Modifier.fillMaxSize())
                    }
                }
            }
            // Hex cockpit: chamfered pods for map and media, plus a widgets pod in landscape.
            TileLayout.HEX_COCKPIT -> {
                // Portrait always puts the map above the media. The map pod glows and has the
                // larger cut.
                if (tallPortrait) {
                    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(gap), horizontalAlignment = Alignment.Start) {
                        ChamferPod(Modifier.weight(1.25f).fillMaxWidth(), 24.dp, accentGlow = true) {
                            map(Modifier.fillMaxSize(), false)
                        }
                        ChamferPod(Modifier.weight(0.95f).fillMaxWidth(), 20.dp) {
                            media(Modifier.fillMaxSize(), dense)
                        }
                    }
                } else {
                    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.CenterVertically) {
                        val mapPod: @Composable (Modifier) -> Unit = { mod ->
                            ChamferPod(mod, 24.dp, accentGlow = true) {
                                map(Modifier.fillMaxSize(), false)
                            }
                        }
                        val medPod: @Composable (Modifier) -> Unit = { mod ->
                            ChamferPod(mod, 20.dp) {
                                media(Modifier.fillMaxSize(), dense)
                            }
                        }
                        // Swapping reorders the map and media pods but keeps each one's own
                        // weight, 1.32 for the map and 0.98 for the media.
                        if (!swapMapMedia) {
                            mapPod(Modifier.weight(1.32f).fillMaxHeight())
                            medPod(Modifier.weight(0.98f).fillMaxHeight())
                        } else {
                            medPod(Modifier.weight(0.98f).fillMaxHeight())
                            mapPod(Modifier.weight(1.32f).fillMaxHeight())
                        }
                        // The widgets slot appears only in the landscape hex cockpit, as the
                        // narrowest pod.
                        ChamferPod(Modifier.weight(0.56f).fillMaxHeight(), 18.dp) {
                            widgets(Modifier.fillMaxSize())
                        }
                    }
                }
            }
            // Capsule deck: wide map capsule on top; the bottom deck holds the media deck and,
            // outside portrait, the speed and weather dials.
            TileLayout.CAPSULE_DECK -> {
                // The map capsule takes 1.42 of the height against 0.72 for the bottom deck.
                Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(gap), horizontalAlignment = Alignment.Start) {
                    val capShape = RoundedCornerShape(42.dp)
                    Box(
                        Modifier.weight(1.42f).fillMaxWidth()
                            .shadow(8.dp, capShape)
                            .clip(capShape)
                            .border(1.5.dp, theme.acc.copy(alpha = 0.55f), capShape)
                    ) {
                        map(Modifier.fillMaxSize(), false)
                    }
                    Row(
                        Modifier.weight(0.72f).fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(gap),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        CapsuleMediaDeck(
                            modifier = Modifier.weight(1.65f).fillMaxHeight(),
                            embeddedMediaApp = embeddedMediaApp,
                            embeddedWebApp = embeddedWebApp,
                            mediaHint = mediaHint,
                            onOpenMediaPicker = onOpenMediaPicker,
                            onExpand = remember(onToggleExpand) { { onToggleExpand("MEDIA") } },
                            fallbackMedia = media
                        )
                        if (!tallPortrait) {
                            // The label points at the outer box, so the dial width is 28% of the
                            // whole padded height, clamped to 84–132 dp, and not of the bottom
                            // row. A 400 dp height gives 112 dp. In portrait the dials are left
                            // out and the deck fills the row.
                            val sw = (this@BoxWithConstraints.maxHeight * 0.28f).coerceIn(84.dp, 132.dp)
                            CircularSpeedChrono(speedMph, route, Modifier.fillMaxHeight().width(sw))
                            CircularWeatherDial(weather, Modifier.fillMaxHeight().width(sw))
                        }
                    }
                }
            }
            // Default: map and media panes side by side (swappable) next to a dial column;
            // in portrait the map sits above the media pane and the dials.
            else -> {
                // The corner radii run top-start, top-end, bottom-end, bottom-start, so the main
                // pane is rounded more on its leading side than on its trailing side.
                val mainShape = RoundedCornerShape(34.dp, 12.dp, 12.dp, 34.dp)
                val sideShape = RoundedCornerShape(14.dp)
                if (tallPortrait) {
                    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(gap), horizontalAlignment = Alignment.Start) {
                        Box(
                            Modifier.weight(1.3f).fillMaxWidth()
                                .clip(RoundedCornerShape(30.dp))
                                .border(1.4.dp, theme.acc.copy(alpha = 0.5f), RoundedCornerShape(30.dp))
                        ) {
                            map(Modifier.fillMaxSize(), false)
                        }
                        Row(Modifier.weight(0.95f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
                            Box(
                                Modifier.weight(1.3f).fillMaxHeight()
                                    .clip(RoundedCornerShape(26.dp))
                                    .border(1.dp, theme.hairline, RoundedCornerShape(26.dp))
                            ) {
                                media(Modifier.fillMaxSize(), dense)
                            }
                            Column(Modifier.weight(0.7f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(gap), horizontalAlignment = Alignment.CenterHorizontally) {
                                CircularSpeedChrono(speedMph, route, Modifier.weight(1f).fillMaxWidth())
                                CircularWeatherDial(weather, Modifier.weight(1f).fillMaxWidth())
                            }
                        }
                    }
                } else {
                    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.CenterVertically) {
                        // The main pane, side pane and dial column share the width in a 1.618 : 1
                        // : 0.56 ratio. The swap flag only exchanges which slot shows the map.
                        Box(
                            Modifier.weight(1.618f).fillMaxHeight()
                                .clip(mainShape)
                                .border(1.4.dp, theme.acc.copy(alpha = 0.5f), mainShape)
                        ) {
                            if (!swapMapMedia) map(Modifier.fillMaxSize(), false) else media(Modifier.fillMaxSize(), dense)
                        }
                        Box(
                            Modifier.weight(1f).fillMaxHeight()
                                .clip(sideShape)
                                .border(1.dp, theme.hairline, sideShape)
                        ) {
                            if (!swapMapMedia) media(Modifier.fillMaxSize(), dense) else map(Modifier.fillMaxSize(), false)
                        }
                        Column(Modifier.weight(0.56f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(gap), horizontalAlignment = Alignment.CenterHorizontally) {
                            CircularSpeedChrono(speedMph, route, Modifier.weight(1f).fillMaxWidth())
                            CircularWeatherDial(weather, Modifier.weight(1f).fillMaxWidth())
                            CircularRotaryAppsPod(allApps, onQuickLaunch, onOpenAllApps, Modifier.weight(1f).fillMaxWidth())
                        }
                    }
                }
            }
        }
        cfg.toString()
    }
}

/**
 * Modal form of the update banner. It shows a title, a description, download progress, any error,
 * and install, all-apps and later buttons. While a download runs, tapping outside does nothing,
 * the confirm button is dimmed and disabled, and the dismiss buttons are hidden.
 */
@Composable
fun InAppUpdatePromptDialog(
  ota: OtaUpdater.OtaState,
  onInstallNow: () -> Unit,
  onOpenDetails: () -> Unit,
  onLater: () -> Unit,
) {
  val palette = LocalAmni.current
  val busy = ota.downloadingId != null
  // This is the same 1–99 clamp as the banner. The bar below reads the raw fraction instead.
  val progressPct = (ota.downloadProgress * 100).roundToInt().coerceIn(1, 99)

  // The title has no download branch, so while downloading it keeps naming the underlying update.
  // The first matching branch wins, in the same order as the banner after the download case.
  val appName = when {
    ota.pendingInstallApkPath != null -> "Update Verified & Ready"
    ota.selfUpdateAvailable && ota.selfRelease != null -> "Amni-Drive v${ota.selfRelease.versionName} Available"
    ota.bundledMapMissing && ota.bundledMap != null -> "Install Built-In Amni-Map v${ota.bundledMap.versionName}"
    ota.bundledMapUpdateReady && ota.bundledMap != null -> "Built-In Amni-Map v${ota.bundledMap.versionName} Ready"
    else -> {
      val count = ota.totalUpdatesCount
      "$count Amni App Update${if (count > 1) "s" else ""} Available"
    }
  }

  // Release notes come first here, so a pending install with an available release still shows
  // those notes. Blank notes are replaced with a fixed sentence.
  val descText = when {
    ota.selfUpdateAvailable && ota.selfRelease != null -> ota.selfRelease.notes.ifBlank {
      "A new signed Amni-Drive release is ready to download and install."
    }
    (ota.bundledMapMissing || ota.bundledMapUpdateReady) && ota.bundledMap != null -> {
      "Amni-Map v${ota.bundledMap.versionName} is prebuilt right inside Amni-Drive for instant offline installation."
    }
    else -> "Signed updates are available for your installed Amni-Scient apps."
  }

  // The button label checks bundledMapMissing and bundledMapUpdateReady without requiring
  // bundledMap. Either flag selects the built-in label.
  val acceptComplete = when {
    busy -> "DOWNLOADING $progressPct%"
    ota.pendingInstallApkPath != null -> "FINISH INSTALL"
    ota.bundledMapMissing || ota.bundledMapUpdateReady -> "INSTALL BUILT-IN"
    else -> "DOWNLOAD & UPDATE"
  }

  // Outside taps are ignored while busy. Together with the disabled confirm and the hidden dismiss
  // row, this keeps the dialog fixed until the download finishes or fails.
  AlertDialog(
    onDismissRequest = { if (!busy) onLater() },
    title = {
      androidx.compose.material3.Text(
        appName,
        color = palette.ink,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Monospace,
        fontSize = 16.sp,
      )
    },
    text = {
      Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
      ) {
        androidx.compose.material3.Text(
          descText,
          color = palette.soft,
          fontSize = 13.sp,
          lineHeight = 18.sp,
        )
        if (busy) {
          // The bar reads the unclamped fraction through a lambda on each draw, so it can show
          // empty or full while the text says 1% or 99%.
          LinearProgressIndicator(
            progress = { ota.downloadProgress },
            modifier = Modifier
              .fillMaxWidth()
              .height(7.dp)
              .clip(RoundedCornerShape(99.dp)),
            color = palette.acc,
            trackColor = palette.panel2,
          )
          androidx.compose.material3.Text(
            "Downloading & verifying SHA-256 · $progressPct%",
            color = palette.acc,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
          )
        }
        // Any non-blank error is shown in the gold colour, during a download as well.
        if (!ota.errorMsg.isNullOrBlank()) {
          androidx.compose.material3.Text(
            ota.errorMsg,
            color = palette.gold,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
          )
        }
      }
    },
    confirmButton = {
      // Use a solid Box clickable instead of Material3 TextButton.
      Box(
        modifier = Modifier
          .clip(RoundedCornerShape(99.dp))
          .background(if (busy) palette.acc.copy(alpha = 0.55f) else palette.acc)
          .clickable(enabled = !busy, onClick = onInstallNow)
          .padding(horizontal = 16.dp, vertical = 9.dp),
      ) {
        androidx.compose.material3.Text(
          acceptComplete,
          color = palette.onAcc,
          fontSize = 11.sp,
          fontWeight = FontWeight.Bold,
          fontFamily = FontFamily.Monospace,
        )
      }
    },
    dismissButton = {
      if (!busy) {
        Row(
          horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
          // All apps hands over to the details callback. Later is a borderless text button, and
          // both exist only when no download is running.
          Box(
            modifier = Modifier
              .clip(RoundedCornerShape(99.dp))
              .background(palette.panel2)
              .border(1.dp, palette.hairline, RoundedCornerShape(99.dp))
              .clickable(onClick = onOpenDetails)
              .padding(horizontal = 11.dp, vertical = 9.dp),
          ) {
            androidx.compose.material3.Text(
              "ALL APPS",
              color = palette.soft,
              fontSize = 10.sp,
              fontWeight = FontWeight.Bold,
              fontFamily = FontFamily.Monospace,
            )
          }
          Box(
            modifier = Modifier
              .clip(RoundedCornerShape(99.dp))
              .clickable(onClick = onLater)
              .padding(horizontal = 11.dp, vertical = 9.dp),
          ) {
            androidx.compose.material3.Text(
              "LATER",
              color = palette.dim,
              fontSize = 10.sp,
              fontWeight = FontWeight.Bold,
              fontFamily = FontFamily.Monospace,
            )
          }
        }
      }
    },
    shape = RoundedCornerShape(22.dp),
    containerColor = palette.panel,
  )
}

private fun CircularMediaPodNowPlaying(state: State<NowPlaying>) = state.value
private fun CircularMediaPodVisible(state: State<Boolean>) = state.value
private fun CircularMediaPodExpanded(state: State<Boolean>) = state.value

private fun CircularMediaPodText(state: MutableState<String>, value: String) {
  state.value = value
}

private fun CircularMediaPodLabel(state: MutableState<String>, value: String) {
  state.value = value
}

private fun CapsuleMediaDeckNowPlaying(state: State<NowPlaying>) = state.value
private fun CapsuleMediaDeckVisible(state: State<Boolean>) = state.value
private fun CapsuleMediaDeckExpanded(state: State<Boolean>) = state.value

private fun CapsuleMediaDeckText(state: MutableState<String>, value: String) {
  state.value = value
}

private fun CapsuleMediaDeckLabel(state: MutableState<String>, value: String) {
  state.value = value
}
