package com.lordavex.drive.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

/**
 * Lays out map, media and widget rail in one row, with a draggable divider after each of the first
 * two panes.
 */
private class HomeTilesBoxContent(
    private val dens: Density,
    private val liveWidgetRatio: MutableState<Float>,
    private val liveMapRatio: MutableState<Float>,
    private val swapMapMedia: Boolean,
    private val map: @Composable (Modifier, Boolean) -> Unit,
    private val onSetMapSplitRatio: (Float) -> Unit,
    private val media: @Composable (Modifier, Boolean) -> Unit,
    private val dense: Boolean,
    private val onSetWidgetRatio: (Float) -> Unit,
    private val widgets: @Composable (Modifier) -> Unit,
    private val carTopPad: Dp,
) : @Composable BoxWithConstraintsScope.() -> Unit {
    @Composable
    override fun invoke(boxScope: BoxWithConstraintsScope) = with(boxScope) {
        // Full box width in pixels, passed to every divider.
        val handlePx = with(dens) { maxWidth.toPx() }
        // The widget rail takes its share first; map and media split what remains,
        // each zone clamped to a minimum weight.
        val widgW = liveWidgetRatio.value.coerceIn(0.16f, 0.36f)
        // widgW never exceeds 0.36, so remain is at least 0.64. Example: widgW 0.24 gives remain
        // 0.76, mapW 0.76 × 0.56 ≈ 0.43, mediaW ≈ 0.33.
        val remain = (1f - widgW).coerceAtLeast(0.55f)
        val mapRaw = liveMapRatio.value.coerceIn(0.28f, 0.75f)
        // At the clamp edges both floors can apply, so the weights may sum slightly over 1. Row
        // weights are relative, so this is harmless.
        val mapW = (remain * mapRaw).coerceAtLeast(0.2f)
        val mediaW = (remain - mapW).coerceAtLeast(0.2f)
        Row(
            Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (!swapMapMedia) {
                map(Modifier.weight(mapW).fillMaxHeight(), false)
                // The delta is added straight to the ratio and clamped to the same range as
                // mapRaw.
                val atMap = remember(liveMapRatio) {
                    { d: Float -> liveMapRatio.value = (liveMapRatio.value + d).coerceIn(0.28f, 0.75f) }
                }
                val smStart = remember(onSetMapSplitRatio, liveMapRatio) { { onSetMapSplitRatio(liveMapRatio.value) } }
                // Resets the split to 0.56 and reports it.
                val smEnd = remember(liveMapRatio, onSetMapSplitRatio) { { liveMapRatio.value = 0.56f; onSetMapSplitRatio(0.56f) } }
                DraggableDivider(handlePx, atMap, smStart, smEnd)
                media(Modifier.weight(mediaW).fillMaxHeight(), dense)
            } else {
                // When swapped, the leading pane keeps mapW. The map ratio therefore always sizes
                // whichever content comes first.
                media(Modifier.weight(mapW).fillMaxHeight(), dense)
                val atMap = remember(liveMapRatio) {
                    { d: Float -> liveMapRatio.value = (liveMapRatio.value + d).coerceIn(0.28f, 0.75f) }
                }
                val smStart = remember(onSetMapSplitRatio, liveMapRatio) { { onSetMapSplitRatio(liveMapRatio.value) } }
                val smEnd = remember(liveMapRatio, onSetMapSplitRatio) { { liveMapRatio.value = 0.56f; onSetMapSplitRatio(0.56f) } }
                DraggableDivider(handlePx, atMap, smStart, smEnd)
                map(Modifier.weight(mediaW).fillMaxHeight(), false)
            }
            // Subtracted because the rail sits after its divider, so growing the leading panes
            // shrinks it.
            val atRail = remember(liveWidgetRatio) {
                { d: Float -> liveWidgetRatio.value = (liveWidgetRatio.value - d).coerceIn(0.16f, 0.36f) }
            }
            val srStart = remember(onSetWidgetRatio, liveWidgetRatio) { { onSetWidgetRatio(liveWidgetRatio.value) } }
            // Resets the rail to 0.24 and reports it.
            val srEnd = remember(liveWidgetRatio, onSetWidgetRatio) { { liveWidgetRatio.value = 0.24f; onSetWidgetRatio(0.24f) } }
            DraggableDivider(handlePx, atRail, srStart, srEnd)
            widgets(
                Modifier
                    .weight(widgW)
                    .fillMaxHeight()
                    .padding(top = carTopPad),
            )
        }
    }
}
