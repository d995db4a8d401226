/*
 * Lays out the map and media panes side by side in one full-size row, with a draggable divider
 * between them. Row weights set the widths: the first pane gets the clamped live ratio and the
 * second gets the rest. The divider callbacks share the live ratio state: drags write it directly,
 * while drag end and reset also report it through onSetMapSplitRatio.
 */
package com.lordavex.drive.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Density
import kotlin.ranges.coerceIn

/**
 * The split layout — map LEFT, media RIGHT (unless [swapMapMedia]). The two panes share the
 * full width on a single row; the draggable divider sits between them and updates the live
 * ratio, which is reported through [onSetMapSplitRatio].
 */
@Composable
internal fun BoxWithConstraintsScope.HomeTilesBoxContent(
    dens: Density,
    liveMapRatioDelegate: MutableState<Float>,
    swapMapMedia: Boolean,
    map: @Composable (Modifier, Boolean) -> Unit,
    onSetMapSplitRatio: (Float) -> Unit,
    media: @Composable (Modifier, Boolean) -> Unit,
    dense: Boolean,
) {
    val total = with(dens) { maxWidth.toPx() }
    // Clamping here affects only layout and leaves the stored value alone, so a stored 0.78 still
    // renders as a 0.75 / 0.25 split.
    val ratio = liveMapRatioDelegate.value.coerceIn(0.25f, 0.75f)
    Row(
        modifier = Modifier.fillMaxSize(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When swapped, the ratio weight goes to media, which comes first, so with ratio 0.66
        // media takes 66% of the width and the map 34%.
        if (swapMapMedia) {
            media(Modifier.weight(ratio).fillMaxHeight(), dense)
            // Keyed on the state, so the same handler instance survives recomposition until the
            // state object changes.
            val onDragDelta = remember(liveMapRatioDelegate) { SplitRatioDragHandler(liveMapRatioDelegate) }
            val onDragEnd = remember(onSetMapSplitRatio, liveMapRatioDelegate) {
                SplitRatioSetterAction(onSetMapSplitRatio, liveMapRatioDelegate)
            }
            val onReset = remember(liveMapRatioDelegate, onSetMapSplitRatio) {
                SplitRatioResetAction(onSetMapSplitRatio, liveMapRatioDelegate)
            }
            DraggableDivider(total, onDragDelta, onDragEnd, onReset)
            map(Modifier.weight(1f - ratio).fillMaxHeight(), false)
        } else {
            // The map always receives false for dense, whatever dense is.
            map(Modifier.weight(ratio).fillMaxHeight(), false)
            val onDragDelta = remember(liveMapRatioDelegate) { SplitRatioDragHandler(liveMapRatioDelegate) }
            val onDragEnd = remember(onSetMapSplitRatio, liveMapRatioDelegate) {
                SplitRatioSetterAction(onSetMapSplitRatio, liveMapRatioDelegate)
            }
            val onReset = remember(liveMapRatioDelegate, onSetMapSplitRatio) {
                SplitRatioResetAction(onSetMapSplitRatio, liveMapRatioDelegate)
            }
            DraggableDivider(total, onDragDelta, onDragEnd, onReset)
            media(Modifier.weight(1f - ratio).fillMaxHeight(), dense)
        }
    }
}
