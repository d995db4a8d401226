package com.lordavex.drive.ui

import android.content.Context
import android.location.Location
import android.media.AudioManager
import android.os.SystemClock
import android.view.KeyEvent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordavex.drive.map.RouteResult
import kotlin.math.roundToInt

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
    // Without a bearing the ring is drawn at 0°, so it reads north-up instead of keeping a stale
    // heading.
    val heading = (location?.takeIf { it.hasBearing() }?.bearing ?: 0f)
    // A bearing of 359.6 rounds to 360, and mod folds it back to 0 so the sector index stays in
    // 0..359.
    val headingDeg = heading.roundToInt().mod(360)
    val compass = if (location?.hasBearing() == true) {
        // Rounds to the nearest of eight 45° sectors. For example, 23° gives 45 / 45 = 1, which is
        // "NE". 338° gives 360 / 45 = 8, and mod 8 wraps that to "N".
        listOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")[((headingDeg + 22) / 45).mod(8)]
    } else {
        "N"
    }
    val podLabel = when {
        hasAmniMap && carSurface ->
            if (useAmniMap) "3D MAP · $compass" else "LITE · $compass"
        else -> "HDG · $compass"
    }
    
    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        // Fits the smaller side with a 4dp margin. The 154dp floor is applied last, so it wins and
        // the pod can overflow a very small container.
        val podSize = (maxWidth - 4.dp)
            .coerceAtMost(maxHeight - 4.dp)
            .coerceAtLeast(154.dp)
        // Ring thickness is 6.8% of the pod, kept within 11..20dp. A 200dp pod gives 13.6dp.
        val ring = (podSize * 0.068f).coerceIn(11.dp, 20.dp)
        // Buttons sit a little outside the ring's middle. A 200dp pod gives 100 - 5.7 = 94.3dp.
        val ringRadiusPx = with(density) { (podSize / 2f - ring * 0.42f).toPx() }

        Box(
            Modifier.size(podSize),
            contentAlignment = Alignment.Center
        ) {
        // Compass ring drawn behind the map disc.
        Canvas(Modifier.fillMaxSize(), onDraw = BespokeCircularMapPodDial(p, heading))
        // Padding comes before the clip so the map disc stays inside the ring.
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
        Box(
            Modifier
                .offset(BespokeCircularMapPodCrownOffsetDown(ringRadiusPx))
                .clip(RoundedCornerShape(99.dp))
                .background(p.panel.copy(alpha = 0.95f))
                .border(1.dp, p.acc.copy(alpha = 0.7f), RoundedCornerShape(99.dp))
                // The label only names an engine when both flags hold, so only then does a tap
                // toggle it.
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
        PolarCrownButton(ringRadiusPx, -138f, "🔎", onClick = onOpenSearch)
        if (onVoice != null) {
            PolarCrownButton(ringRadiusPx, -42f, "🎤", onClick = onVoice)
        }
        PolarCrownButton(ringRadiusPx, 142f, "⚙", onClick = onOpenStudio)
        PolarCrownButton(ringRadiusPx, 38f, "⤢", onClick = onExpand)
        
        // Route ETA and distance, or speed and heading when there is no route.
        val routeEta = route?.let { route ->
            val mins = (route.durationS / 60).roundToInt()
            // Converts metres to miles. For example, 4827 m is shown as "3.0 mi".
            val miles = route.distanceM / 1609.34
            "${mins}m · ${"%.1f".format(miles)} mi"
        } ?: "$speedMph MPH · $compass"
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
    val am = ctx.getSystemService("audio") as AudioManager
    val now = SystemClock.uptimeMillis()
    // Down and up share one timestamp, so the pair is delivered as a single press.
    am.dispatchMediaKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0))
    am.dispatchMediaKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0))
}
