/*
 * Lays out the home screen as one row: map and media panes split by a draggable divider, plus a
 * widget column behind a second divider when there is room. Pane widths come from two live ratio
 * states read on each composition. Each divider gets a drag action that writes a state, a commit
 * action that passes the live value to a callback, and a reset action that writes a fixed default
 * to both.
 */
package com.lordavex.drive.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal class HomeTilesBoxContent(
    private val dens: Density,
    private val widgetW: Dp,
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
) {
    @Composable
    operator fun invoke(it: BoxWithConstraintsScope) {
        val totalW = with(dens) { it.maxWidth.toPx() }
        // Under 130dp the widget column and its divider are left out: widgetRatio becomes 0, so
        // the later check skips them.
        val allowLivePanel = widgetW >= 130.dp
        val widgetRatio = if (allowLivePanel) readWidgetRatio(liveWidgetRatio).coerceIn(0.16f, 0.34f) else 0f
        val mainRatio = (1f - widgetRatio).coerceAtLeast(0.55f)
        // The map ratio is the media share of the main area. Example: widget ratio 0.22 gives main
        // 0.78, and map ratio 0.56 gives map weight 0.44 × 0.78 = 0.3432 and media weight 0.4368.
        val mapWeight = ((1f - readMapRatio(liveMapRatio).coerceIn(0.32f, 0.72f)) * mainRatio).coerceAtLeast(0.18f)
        // Because of these floors the weights need not add up to 1; Row treats them as relative
        // shares.
        val mediaWeight = (mainRatio - mapWeight).coerceAtLeast(0.22f)
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            if (!swapMapMedia) {
                map(Modifier.weight(mapWeight).fillMaxHeight(), false)
                DraggableDivider(totalW, MapRatioDecrease(liveMapRatio), MapSplitCommitAction(onSetMapSplitRatio, liveMapRatio), MapSplitResetAction(onSetMapSplitRatio, liveMapRatio))
                media(Modifier.weight(mediaWeight).fillMaxHeight(), dense)
            } else {
                media(Modifier.weight(mediaWeight).fillMaxHeight(), dense)
                // The map sits right of the divider here, so dragging right grows the ratio (the
                // media share); commit and reset are inline, and this reset uses 0.58.
                DraggableDivider(totalW, MapRatioIncrease(liveMapRatio), { onSetMapSplitRatio(readMapRatio(liveMapRatio)) }, { writeMapRatio(liveMapRatio, 0.58f); onSetMapSplitRatio(0.58f) })
                map(Modifier.weight(mapWeight).fillMaxHeight(), false)
            }
            if (widgetRatio > 0f) {
                // This divider sits left of the widgets, so a positive delta shrinks the widget
                // share, clamped to the same 0.16–0.34 range used above; reset restores 0.22.
                DraggableDivider(
                    totalW,
                    { delta -> writeWidgetRatio(liveWidgetRatio, (readWidgetRatio(liveWidgetRatio) - delta).coerceIn(0.16f, 0.34f)) },
                    { onSetWidgetRatio(readWidgetRatio(liveWidgetRatio)) },
                    { writeWidgetRatio(liveWidgetRatio, 0.22f); onSetWidgetRatio(0.22f) },
                )
                widgets(Modifier.weight(widgetRatio).fillMaxHeight().padding(top = carTopPad))
            }
        }
    }
}
