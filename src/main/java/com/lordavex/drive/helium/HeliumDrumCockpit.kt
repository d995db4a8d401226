package com.lordavex.drive.helium

import android.graphics.Bitmap
import android.view.View
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordavex.drive.ui.LocalAmni
import com.lordavex.drive.ui.UiTheme
import com.lordavex.drive.weather.WeatherNow
import java.util.concurrent.Executors
import kotlin.math.cos
import kotlinx.coroutines.asCoroutineDispatcher
import kotlin.jvm.internal.Ref

/**
 * The Helium drum cockpit. A rendered four-face drum is spun by horizontal drags ([DrumPhysics]);
 * the live content of the active face is laid over the rendered face. A bottom rail lists the faces
 * plus a settings button, and a vertical index strip on the right shows the active face.
 */
@Composable
fun HeliumDrumCockpit(
    theme: UiTheme,
    speedMph: Int,
    weather: WeatherNow?,
    mapContent: @Composable (Modifier) -> Unit,
    mediaContent: @Composable (Modifier) -> Unit,
    appsContent: @Composable (Modifier) -> Unit,
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier
) {
    val ctx = LocalContext.current
    val view = LocalView.current
    val amni = LocalAmni.current

    // Drum physics, kept outside Compose state and mirrored into the states below.
    val physics = remember { DrumPhysics() }

    // Compose mirrors of the drum angle (degrees) and the active face.
    val angle = remember { mutableFloatStateOf(0f) }
    // Face 0 at angle 0 matches the drum's starting position, so the offset starts at 0.
    val activeState = remember { mutableIntStateOf(0) }

    // True while the drum is dragged or settling; fades the live overlay out.
    val moving = remember { mutableStateOf(false) }

    // Bumped to start a settle run.
    val kick = remember { mutableIntStateOf(0) }

    // Latest rendered frame and a counter bumped with each new frame.
    val frame = remember { mutableStateOf<Bitmap?>(null) }
    val frameGen = remember { mutableIntStateOf(0) }

    // Keyed on Unit, so the font load is attempted once per composition entry.
    LaunchedEffect(Unit) { HeliumCore.ensureFontLoaded(ctx) }

    // Settle loop, one per kick. Steps the physics every frame and mirrors angle/active face into
    // Compose state until the drum comes to rest.
    LaunchedEffect(kick.intValue) {
        // kick starts at 0, so the first composition runs no settle loop. Only a bump from a drag
        // or a tap does.
        if (kick.intValue == 0) return@LaunchedEffect
        val lastNanos = Ref.LongRef()
        val running = Ref.BooleanRef().apply { element = true }
        val clock = DrumFrameClock(lastNanos, running, physics, view, angle, activeState)
        // The loop ends on the first frame where step returns false.
        while (running.element) {
            withFrameNanos(clock)
        }
        // Clearing moving only after rest fades the overlay back in. The final sync publishes the
        // resting angle and face.
        moving.value = false
        syncDrum(physics, view, angle, activeState)
    }

    // Render inputs; a change restarts the drum render.
    val temp = weather?.tempF ?: 72
    // The preset's ordinal is the render key, so switching preset restarts the render.
    val th = theme.preset.ordinal

    // Rail labels, one per drum face, in slot order.
    val slots = listOf("AMNI-MAP 3D", "MEDIA", "VOICE & APPS", "VEHICLE")
    // The overlay fades out in 60 ms when motion starts and back in over 180 ms.
    val bannerAlpha = animateFloatAsState(
        targetValue = if (!moving.value) 1f else 0f,
        animationSpec = tween(if (moving.value) 60 else 180),
        label = "drumOverlay"
    )

    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(amni.bg)
            .pointerInput(physics) {
                awaitEachGesture {
                    heliumDrumDragGesture(physics, moving, view, angle, activeState, kick)
                }
            }
    ) {
        // Render size: half the width in pixels (480..960), keeping the viewport's aspect ratio.
        val paneW = (constraints.maxWidth / 2).coerceIn(480, 960)
        // Widened to Long before multiplying, so a large height cannot overflow Int. The divisor
        // is at least 1, so a zero width cannot divide by zero. For example, 2000x1200 gives paneW
        // 960 and paneH 576.
        val paneH = (paneW.toLong() * constraints.maxHeight / constraints.maxWidth.coerceAtLeast(1))
            .toInt().coerceIn(200, 960)

        // Both rings are rebuilt only when the render size changes, which also restarts the render
        // effect keyed on them.
        val ring = remember(paneW, paneH) { FrameRing(paneW, paneH) }
        // Smaller ring at 60% of the render size, at least 240x135.
        val compositeW = (paneW * 6 / 10).coerceAtLeast(240)
        val compositeH = (paneH * 6 / 10).coerceAtLeast(135)
        val compositeRing = remember(paneW, paneH) { FrameRing(compositeW, compositeH) }
        // Keyed like the rings plus theme, so a stale rect from another size or theme is never
        // reused.
        val drumFace = remember(paneW, paneH, th) { mutableStateOf<DrumFace.Rect?>(null) }
        // Accent colour as ARGB for the renderer.
        val accArgb = amni.acc.toArgb()

        // Single render worker; shut down when it leaves the composition.
        val worker = remember {
            // A daemon thread does not keep the process alive.
            Executors.newSingleThreadExecutor { r -> Thread(r, "drum-render").apply { isDaemon = true } }
        }
        val renderDispatcher = remember(worker) { worker.asCoroutineDispatcher() }
        // shutdownNow interrupts a render in progress as well as clearing queued work.
        DisposableEffect(worker) { onDispose { worker.shutdownNow() } }

        // Renders drum frames on the worker; any key change restarts it.
        LaunchedEffect(ring, compositeRing, th, speedMph, temp) {
            FrameLoop(
                angle, moving, renderDispatcher, compositeRing, ring,
                th, speedMph, temp, accArgb, drumFace, frame, frameGen
            ).run()
        }

        // Draws the latest frame; reading the counter redraws on each new one.
        Box(modifier = Modifier
            .fillMaxSize()
            .drawBehind(ShownBitmapDrawer(frame, frameGen)))

        // Offset of the active face from the drum front, folded into -92..92 degrees (46 per face).
        val normalized = ((activeState.intValue * 46f - angle.floatValue + 92f) % 184f + 184f) % 184f - 92f
        // The tilt is damped to 55% of the offset and capped at 35 degrees, so 36 degrees tilts by
        // about 19.8.
        val shadowFace = (normalized * 0.55f).coerceIn(-35f, 35f)
        // The pane shrinks with the cosine of the offset, so 36 degrees gives about 0.81. The 0.45
        // floor keeps it legible near the edge.
        val paneScale = cos(Math.toRadians(normalized.toDouble())).toFloat().coerceIn(0.45f, 1f)

        // Below 2% alpha the overlay is skipped entirely. Face 3 has no live content, and the when
        // below has no branch for it.
        if (bannerAlpha.value > 0.02f && activeState.intValue != 3) {
            // Null until the renderer reports a face rect, and reset on size or theme change. The
            // padding and size then fall back to fixed fractions of the box.
            val face = drumFace.value
            // Live content of the active face, placed over the rendered face rect.
            Box(
                modifier = Modifier
                    .padding(start = maxWidth * (face?.left ?: 0.12f), top = maxHeight * (face?.top ?: 0.19f))
                    .width(maxWidth * (face?.width ?: 0.76f))
                    .height(maxHeight * (face?.height ?: 0.62f))
                    .graphicsLayer {
                        rotationY = shadowFace
                        scaleX = paneScale
                        scaleY = paneScale
                        alpha = bannerAlpha.value
                    }
                    .clip(RoundedCornerShape(24.dp))
                    .border(2.dp, amni.acc, RoundedCornerShape(24.dp)),
                contentAlignment = Alignment.TopStart
            ) {
                when (activeState.intValue) {
                    0 -> mapContent(Modifier.fillMaxSize())
                    1 -> mediaContent(Modifier.fillMaxSize())
                    2 -> appsContent(Modifier.fillMaxSize())
                }
            }
        }

        // Floating bottom rail; tapping a label turns the drum to that face.
        val goTo = remember(physics) { SnapDrumToSlot(physics, moving, kick) }
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(start = 8.dp, end = 8.dp, bottom = 10.dp)
                .clip(RoundedCornerShape(99.dp))
                .background(amni.panel.copy(alpha = 0.92f))
                .border(1.dp, amni.line2, RoundedCornerShape(99.dp))
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 6.dp, vertical = 3.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The index i is the face index used by activeState, so this list order must match the
            // drum faces and the when branches above.
            slots.forEachIndexed { i, label ->
                val on = i == activeState.intValue
                Box(
                    modifier = Modifier
                        .defaultMinSize(minHeight = 44.dp)
                        .clip(RoundedCornerShape(99.dp))
                        .background(if (on) amni.acc else Color.Transparent)
                        .clickable(onClick = GoToSlotAction(goTo, i))
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        label,
                        color = if (on) {
                            // A near-black or white label keeps contrast on the accent fill,
                            // depending on the theme's lightness.
                            if (amni.isLight) Color.White else Color(0xFF05070A)
                        } else {
                            amni.soft
                        },
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                        maxLines = 1
                    )
                }
            }
            Box(
                modifier = Modifier
                    .defaultMinSize(minWidth = 44.dp, minHeight = 44.dp)
                    .clip(RoundedCornerShape(99.dp))
                    .background(amni.panel2)
                    .clickable { onOpenSettings() },
                contentAlignment = Alignment.Center
            ) {
                Text("⚙", color = amni.ink, fontSize = 14.sp)
            }
        }

        // Vertical index strip on the right. Tap to jump, glove friendly 44dp targets.
        Column(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .fillMaxHeight(0.5f)
                .width(44.dp),
            verticalArrangement = Arrangement.SpaceEvenly,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Four entries must match the four slots.
            repeat(4) { i ->
                Box(
                    modifier = Modifier
                        .width(44.dp)
                        .defaultMinSize(minHeight = 44.dp)
                        .clickable(onClick = GoToIndexAction(goTo, i)),
                    contentAlignment = Alignment.Center
                ) {
                    val on = i == activeState.intValue
                    Box(
                        Modifier
                            .width(if (on) 10.dp else 7.dp)
                            .height(if (on) 22.dp else 7.dp)
                            .clip(RoundedCornerShape(99.dp))
                            .background(if (on) amni.acc else amni.dim)
                    )
                }
            }
        }
    }
}

/**
 * Copies the drum angle and active face into their Compose mirrors, with a tick haptic
 * whenever the active face changes.
 */
internal fun syncDrum(
    physics: DrumPhysics,
    view: View,
    angle: MutableFloatState,
    activeState: MutableIntState,
) {
    angle.floatValue = physics.angle
    // This runs every settle frame, so the haptic fires only on an actual face change, not on each
    // call.
    val snap = physics.active
    if (snap != activeState.intValue) {
        activeState.intValue = snap
        view.performHapticFeedback(android.view.HapticFeedbackConstants.CLOCK_TICK)
    }
}

// Plain reads and writes of the drum's Compose states, shared by the render and draw helpers.
internal fun angleOf(s: MutableFloatState): Float = s.floatValue
internal fun movingOf(s: MutableState<Boolean>): Boolean = s.value
internal fun faceOf(s: MutableState<DrumFace.Rect?>): DrumFace.Rect? = s.value
internal fun setFace(s: MutableState<DrumFace.Rect?>, v: DrumFace.Rect?) { s.value = v }
internal fun shownBitmapOf(s: MutableState<Bitmap?>): Bitmap? = s.value
internal fun setShown(s: MutableState<Bitmap?>, v: Bitmap?) { s.value = v }
internal fun shownVersionOf(s: MutableIntState): Int = s.intValue
internal fun setShownVersion(s: MutableIntState, v: Int) { s.intValue = v }
internal fun overlayAlphaOf(s: State<Float>): Float = s.value
