package com.lordavex.drive.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * This is a symmetric ease-in-out, so each spin starts and ends slowly.
 */
internal val SPIN = CubicBezierEasing(0.65f, 0f, 0.35f, 1f)

/** Wraps offset d into the signed range around 0 on a ring of size n. */
internal fun wrap(d: Float, n: Int): Float = d - n * floor(d / n + 0.5f)

/**
 * Scrollable spinning-ring dial. The rim spins through a continuous offset; the
 * centred cell is the focus.
 */
@Composable
fun DashDial(
    node: Dial,
    modifier: Modifier,
    gap: Dp,
    content: @Composable BoxScope.(node: Slot, frame: Frame, framePadding: PaddingValues) -> Unit,
) {
    val look = LocalDashLook.current
    val cells = node.kids
    val n = cells.size
    val rotate = remember(n) { Animatable((n / 2).toFloat()) } // value = focused index, fractional mid-spin; starts on the middle cell
    val scope = rememberCoroutineScope()
    val go: (Float) -> Unit = { target -> scope.launch(block = DashDialGoAnimation(look, rotate, target)) }
    // Route to the nearest visit of cell i along the ring rather than the absolute index.
    val pick: (Int) -> Unit = { i -> go(rotate.targetValue.roundToInt() + wrap(i.toFloat() - rotate.targetValue.roundToInt(), n)) }
    // Focus follows the target, not the animated value, so it moves as soon as a spin starts.
    // floorMod keeps negative offsets in 0 until n, and a dial with no cells would divide by zero
    // here.
    val live = Math.floorMod(rotate.targetValue.roundToInt(), n)

    val rimH = look.target + 12.dp // height of the rim row
    BoxWithConstraints(modifier) {
        val density = LocalDensity.current
        val w = with(density) { maxWidth.toPx() }
        // Height left for the stage below the rim row.
        val h = with(density) { (maxHeight - rimH - gap).toPx() }.coerceAtLeast(1f)
        val apex = with(density) { gap.toPx() }
        val col = w * 0.78f // centred lane width ≈ 78 % of the dial
        val r = apex + col // one lane plus its gap: the step between neighbouring cells
        // Keeping the radius at least 1.3 * r holds r / radius at or below about 0.77, so asin
        // below gets a valid input.
        val radius = max(2.1f * h, 1.3f * r) // stage ring radius
        val baseDeg = asin(r / radius) * 180f / PI.toFloat() // angle between neighbouring cells on the stage ring
        val rail = w - 2 * with(density) { (look.target + 7.dp + gap).toPx() } // rim width between the two buttons
        // The second term grows with the square of the per-cell width. For example, 120px per cell
        // with 24dp = 60px gives 120 * 120 / 60 = 240px.
        val ringR = max(radius, rail / n * (rail / n) / with(density) { 24.dp.toPx() })
        // The clamp keeps asin in range even when the rim is wider than the ring allows.
        val phi = asin((rail / n / ringR).coerceIn(0.01f, 0.9f)) // angle per cell on the rim, in radians

        Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(gap)) {
            // Rim row: previous button, the draggable rim, next button.
            Row(
                Modifier.fillMaxWidth().height(rimH),
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                DashButton(
                    "",
                    Modifier.width(look.target + 7.dp).semantics { contentDescription = "Previous" },
                    icon = Icons.Rounded.ChevronLeft,
                    tag = "dial_prev",
                    onClick = { go(rotate.targetValue - 1f) },
                )
                // The drag handler restarts when the cell count, ring radius or width changes, so
                // it never works with stale geometry.
                BoxWithConstraints(
                    Modifier.weight(1f).fillMaxHeight().clipToBounds().testTag("dial_rim")
                        .pointerInput(n, ringR, w) { detectDrag(go, rotate, scope, ringR, phi) },
                ) {
                    DashDialTileContent(density, n, gap.value, phi, node, ringR, rotate, live, look, pick).invoke(this)
                }
                DashButton(
                    "",
                    Modifier.width(look.target + 7.dp).semantics { contentDescription = "Next" },
                    icon = Icons.Rounded.ChevronRight,
                    tag = "dial_next",
                    onClick = { go(rotate.targetValue + 1f) },
                )
            }
            // Stage, clipped so the ring's overflow stays inside it.
            Box(Modifier.weight(1f).fillMaxWidth().clipToBounds(), contentAlignment = Alignment.TopStart) {
                // Cells nearer the focus get a higher zIndex and draw over those further round the
                // ring.
                cells.forEachIndexed { i, cell ->
                    val pos = wrap(i - rotate.value, n) // signed offset from the focused cell
                    // A cell counts as live only once the spin has settled on it, so no cell keeps
                    // its semantics mid-spin.
                    val isLive = i == live && abs(pos) < 0.01f
                    // The layer block is rebuilt whenever pos changes, which happens every frame
                    // of a spin.
                    val place: GraphicsLayerScope.() -> Unit = remember(radius, h, pos, baseDeg) {
                        {
                            val deg = pos * baseDeg
                            rotationY = deg
                            translationX = radius * sin(deg * PI.toFloat() / 180f)
                            cameraDistance = radius + h
                        }
                    }
                    // Covered cells drop their semantics and get a tap target that spins them into focus.
                    Box(
                        Modifier.align(Alignment.Center).width(with(density) { col.toDp() }).fillMaxHeight()
                            .zIndex(-abs(pos))
                            .graphicsLayer(place),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Box(Modifier.fillMaxSize().then(if (isLive) Modifier else Modifier.clearAndSetSemantics { }), contentAlignment = Alignment.TopStart) {
                            DashSlots(cell, Modifier.fillMaxSize(), gap, content)
                        }
                        if (!isLive) {
                            val doorTap = remember(pick, i) { { pick(i) } }
                            val doorSem: SemanticsPropertyReceiver.() -> Unit = remember(cell) {
                                { contentDescription = cell.toString() }
                            }
                            // This overlay comes after the slots, so it takes taps meant for a
                            // covered cell and spins that cell into focus.
                            Box(Modifier.matchParentSize().clickable(onClick = doorTap).semantics(properties = doorSem))
                        }
                    }
                }
            }
        }
    }
}
