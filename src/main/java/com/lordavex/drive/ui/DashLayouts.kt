package com.lordavex.drive.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times

private val speedSlot = Slot.SPEED
private val mapSlot = Slot.MAP
private val mediaSlot = Slot.MEDIA
/**
 * Kids are copied into a list, and a line defaults to weight 1 within its parent.
 */
private fun row(vararg kids: Node, w: Float = 1f) = Line(true, kids.toList(), w)
private fun column(vararg kids: Node, w: Float = 1f) = Line(false, kids.toList(), w)

/** The hand-built wide-screen spec per layout family. */
private fun wideSpec(layout: TileLayout): Node = when (layout) {
    // turn and split both leave a Dial as it is, so this family keeps the same shape on narrow
    // screens and ignores the split ratio.
    TileLayout.DRUM_3D -> Dial(listOf(
        Cell(speedSlot, Frame.CIRCLE), Cell(mapSlot), Cell(mediaSlot)))
    TileLayout.MAP_ONLY -> column(
        Cell(mapSlot),
        row(Cell(speedSlot, Frame.CAPSULE), Cell(mediaSlot, Frame.CAPSULE), w = 0.24f))
    TileLayout.BALANCED -> row(
        Cell(mapSlot, w = 1.5f), Cell(mediaSlot), Cell(speedSlot, w = 0.7f))
    TileLayout.SPLIT_50 -> row(Cell(mapSlot), Cell(mediaSlot))
    TileLayout.MAP_FOCUS -> row(
        Cell(mapSlot, w = 2.2f),
        column(Cell(speedSlot), Cell(mediaSlot), w = 0.77f))
    TileLayout.MEDIA_FOCUS -> row(
        Cell(mapSlot, w = 0.95f), Cell(mediaSlot, w = 1.4f), Cell(speedSlot, w = 0.67f))
    TileLayout.STACKED -> column(
        Cell(mapSlot, w = 1.4f), row(Cell(speedSlot), Cell(mediaSlot)))
    TileLayout.TWIN_CHRONO -> row(
        Cell(mapSlot, Frame.CIRCLE), Cell(speedSlot, Frame.CIRCLE, 0.62f),
        Cell(mediaSlot, Frame.CIRCLE))
    TileLayout.ORB_CENTER -> row(
        Cell(speedSlot, Frame.CAPSULE, 0.55f), Cell(mapSlot, Frame.CIRCLE, 0.9f),
        Cell(mediaSlot, w = 0.75f))
    TileLayout.AUTO -> row(
        column(Cell(speedSlot), Cell(mediaSlot, w = 0.67f), w = 0.43f),
        Cell(mapSlot, w = 0.57f))
    TileLayout.HEX_COCKPIT -> row(
        Cell(mapSlot, Frame.HEX, 1.3f),
        column(Cell(speedSlot, Frame.HEX), Cell(mediaSlot, Frame.HEX)))
    TileLayout.SOLAR_ORBIT -> row(
        Cell(speedSlot, w = 0.62f), Cell(mapSlot, Frame.CIRCLE, 1.6f),
        Cell(mediaSlot, w = 0.62f))
    TileLayout.ASYM_TRIPTYCH -> row(
        Cell(mapSlot, w = 1.6f), Cell(mediaSlot), Cell(speedSlot, Frame.CIRCLE, 0.6f))
    TileLayout.CAPSULE_DECK -> column(
        Cell(mapSlot, Frame.CAPSULE, 1.3f),
        row(Cell(speedSlot, Frame.CAPSULE), Cell(mediaSlot, Frame.CAPSULE), w = 0.9f))
    TileLayout.HORIZON_DIALS -> column(
        Cell(mapSlot),
        row(Cell(speedSlot, Frame.CIRCLE), Cell(mediaSlot, Frame.CIRCLE), w = 0.47f))
}

/** Transpose the tree — swap axes; weights follow their subtree. */
private fun turn(node: Node): Node = when (node) {
    is Cell, is Dial -> node
    is Line -> node.copy(row = !node.row, kids = node.kids.map(::turn))
}

/**
 * This walks the whole subtree, so a line counts as holding the map if any descendant does.
 */
private fun has(node: Node, slot: Slot): Boolean = when (node) {
    is Cell -> node.slot == slot
    is Dial -> node.kids.any { has(it, slot) }
    is Line -> node.kids.any { has(it, slot) }
}

/** Swap the map and media panels of one cell: MAP<->MEDIA. */
private fun swap(cell: Cell): Cell =
    cell.copy(slot = when (cell.slot) { mapSlot -> mediaSlot; mediaSlot -> mapSlot; else -> cell.slot })

/** Swap the map and media panels: MAP<->MEDIA anywhere in the tree. */
private fun swap(node: Node): Node = when (node) {
    is Cell -> swap(node)
    is Dial -> node.copy(kids = node.kids.map { swap(it) })
    is Line -> node.copy(kids = node.kids.map { swap(it) })
}

/**
 * Only the node's own weight changes. Its kids keep their relative weights inside it.
 */
private fun reweigh(node: Node, k: Float): Node = when (node) {
    is Cell -> node.copy(w = node.w * k)
    is Line -> node.copy(w = node.w * k)
    is Dial -> node.copy(w = node.w * k)
}

/** Re-balance a line that holds the map beside other panels: kids holding the map
    are scaled by ratio/0.54, the others by (1 - ratio)/0.46. */
private fun split(node: Node, ratio: Float): Node =
    if (node is Line && node.kids.size > 1 &&
        node.kids.any { has(it, mapSlot) } && node.kids.any { !has(it, mapSlot) }) {
        // Only this top-level line is re-balanced. A kid that merely contains the map, such as a
        // nested column, is scaled as one unit.
        node.copy(kids = node.kids.map {
            // Weights are scaled, not normalized, and Compose weights are relative, so a 0.54
            // ratio leaves the line unchanged. With ratio 0.6, map-holding kids grow by 0.6/0.54 ≈
            // 1.11 and the rest shrink by 0.4/0.46 ≈ 0.87.
            reweigh(it, if (has(it, mapSlot)) ratio / 0.54f else (1 - ratio) / 0.46f)
        })
    } else node

/**
 * The spec the layout renders, derived. Wide screens use the hand-built spec;
 * narrow screens use it transposed — except AUTO, which stacks its three slots
 * in a column. Options then swap the map and media panels and re-balance the
 * map line to mapSplitRatio.
 */
fun dashSpec(t: UiTheme, wide: Boolean): Node {
    val base = if (wide) wideSpec(t.tileLayout)
        else if (t.tileLayout == TileLayout.AUTO)
            // Narrow AUTO gives the map the default weight of 1, with thin speed and media bands
            // above and below it.
            column(Cell(speedSlot, w = 0.27f), Cell(mapSlot), Cell(mediaSlot, w = 0.24f))
        else turn(wideSpec(t.tileLayout))
    // The swap runs before split so the re-balance follows the map to wherever the swap moved it.
    val swapped = if (t.swapMapMedia) swap(base) else base
    // A Dial root, or a line whose kids all hold the map, comes back unchanged.
    return split(swapped, t.mapSplitRatio)
}

@Composable fun frameShape(f: Frame): Shape = when (f) {
    // RECT takes the current dash look's shape.
    Frame.RECT -> LocalDashLook.current.shape
    Frame.CIRCLE -> CircleShape
    Frame.HEX -> ChamferPolygonShape(24.dp)
    Frame.CAPSULE -> RoundedCornerShape(percent = 50)
}

/**
 * Shape-aware padding handed down as the content's outer padding: the capsule
 * insets its cap on the long axis (wide → sides, tall → top/bottom); the circle
 * insets by 4 + 0.1465 × min(w, h).
 */
private fun inset(f: Frame, w: Dp, h: Dp): PaddingValues = when (f) {
    Frame.RECT -> PaddingValues(12.dp)
    // 0.1465 ≈ (1 − 1/√2)/2, the per-side gap between a circle and its inscribed square. A 200dp
    // side gives about 29.3 + 4 = 33.3dp.
    Frame.CIRCLE -> PaddingValues(0.1465f * minOf(w, h) + 4.dp)
    Frame.HEX -> PaddingValues(19.dp)
    Frame.CAPSULE -> if (w >= h)
        // The inset scales with the cap height so content clears the rounded ends. A 300×100dp
        // capsule gets 36dp on each side.
        PaddingValues(horizontal = 0.29f * h + 7.dp, vertical = 12.dp)
    else
        PaddingValues(horizontal = 12.dp, vertical = 0.29f * w + 7.dp)
}

/**
 * The generic spec interpreter — no layout-specific composables anywhere.
 * A Line lays out its kids by weight in a Row or Column; a Dial goes to
 * DashDial; a Cell draws a framed panel and yields its slot content with the
 * shape-aware inset.
 */
@Composable fun DashSlots(
    node: Node, modifier: Modifier, gap: Dp = 12.dp,
    content: @Composable BoxScope.(Slot, Frame, PaddingValues) -> Unit) {
    when (node) {
        is Line -> if (node.row)
            Row(modifier, horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.Top) {
                // Each kid's w becomes its Row weight, and the kid fills the row's height.
                node.kids.forEach { kid ->
                    DashSlots(kid, Modifier.weight(kid.w).fillMaxHeight(), gap, content)
                }
            }
        else
            Column(modifier, verticalArrangement = Arrangement.spacedBy(gap),
                horizontalAlignment = Alignment.Start) {
                // Each kid's w becomes its Column weight, and the kid fills the column's width.
                node.kids.forEach { kid ->
                    DashSlots(kid, Modifier.weight(kid.w).fillMaxWidth(), gap, content)
                }
            }
        is Dial -> DashDial(node, modifier, gap, content)
        is Cell -> BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
            // A circle panel is the largest square that fits the cell, centered,
            // so the ring is never stretched into an ellipse.
            val drawn = node.frame == Frame.CIRCLE
            val side = minOf(maxWidth, maxHeight)
            // Circle cells take their inset from the square they draw, not from the full cell.
            val pad = if (drawn) inset(node.frame, side, side)
                else inset(node.frame, maxWidth, maxHeight)
            Box(
                Modifier.then(if (drawn) Modifier.width(side).height(side) else Modifier.fillMaxSize())
                    .dashPanel(node.slot.accent, frameShape(node.frame))
                    .testTag(node.slot.tag)) { content(node.slot, node.frame, pad) }
        }
    }
}

/** The preview surface for a theme's dash layout. */
@Composable fun DashPreview(t: UiTheme, modifier: Modifier) {
    ProvideDashLook {
        BoxWithConstraints(modifier.background(Dash.bg).padding(6.dp)) {
            PreviewContent(t)
        }
    }
}

/** The layout's spec for the preview's own shape, each slot drawn as its name. */
@Composable private fun BoxWithConstraintsScope.PreviewContent(t: UiTheme) =
    DashSlots(dashSpec(t, wide = maxWidth >= maxHeight), Modifier.fillMaxSize(),
        content = ComposableSingletonsDashLayouts.slotNameLabel)
