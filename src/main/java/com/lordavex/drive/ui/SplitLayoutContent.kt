/*
 * Splits the width into the map, a draggable divider and a side column that holds media plus
 * weather and speed. The live ratio state decides the map's share of the width. The divider gets
 * the container width and three callbacks built on that same state: one changes the state itself,
 * and the other two also report a value outward. In dense mode, the weather and trip cards are
 * replaced by one compact strip under the media.
 */
package com.lordavex.drive.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordavex.drive.map.RouteResult
import com.lordavex.drive.weather.WeatherNow

@Composable
internal fun BoxWithConstraintsScope.SplitLayoutContent(
    density: Density,
    liveMapRatioDelegate: MutableState<Float>,
    map: @Composable (Modifier, Boolean) -> Unit,
    onSetMapSplitRatio: (Float) -> Unit,
    carTopPad: Dp,
    gap: Dp,
    dense: Boolean,
    media: @Composable (Modifier, Boolean) -> Unit,
    palette: AmniPalette,
    weather: WeatherNow?,
    speedMph: Int,
    route: RouteResult?,
) {
    val containerPx = with(density) { maxWidth.toPx() }
    // The displayed ratio is clamped to 0.45 to 0.78 apart from the stored value. For example, a
    // stored 0.32 is laid out as 0.45, while the state still holds 0.32.
    val ratio = liveMapRatioDelegate.value.coerceIn(0.45f, 0.78f)
    Row(modifier = Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
        // The map and column weights add up to 1. With a ratio of 0.6, they share the width 0.6 to
        // 0.4.
        map(Modifier.weight(ratio).fillMaxHeight(), false)
        // Keying remember on the state object keeps the same callback instance across
        // recompositions until that object or the callback changes.
        val onDelta = remember(liveMapRatioDelegate) { MapRatioDecrease(liveMapRatioDelegate) }
        val onRelease = remember(onSetMapSplitRatio, liveMapRatioDelegate) { ReportMapSplitRatio(onSetMapSplitRatio, liveMapRatioDelegate) }
        val onDoubleTap = remember(liveMapRatioDelegate, onSetMapSplitRatio) { ResetMapSplitRatio(onSetMapSplitRatio, liveMapRatioDelegate) }
        DraggableDivider(containerPx, onDelta, onRelease, onDoubleTap)
        // Only the column is pushed down by carTopPad. The map keeps the full height.
        Column(modifier = Modifier.weight(1f - ratio).fillMaxHeight().padding(top = carTopPad), verticalArrangement = Arrangement.spacedBy(gap)) {
            if (dense) {
                // The media takes the leftover height, and the strip below it takes only the
                // height of its content.
                media(Modifier.weight(1f).fillMaxWidth(), true)
                // Liegender Streifen: Wetter links, Speed rechts.
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(palette.panel.copy(alpha = 0.94f)).border(1.dp, palette.hairline, RoundedCornerShape(12.dp)).padding(horizontal = 8.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically,
                ) {
                    // When weather is null, the text shows --° instead.
                    Text(if (weather != null) "${weather.emoji}${weather.tempF}°" else "--°", color = palette.ink, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                    Text("$speedMph MPH", color = palette.acc, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                }
            } else {
                // WeatherCard und TripCard über den Medien.
                WeatherCard(weather, dense)
                TripCard(speedMph, route, dense)
                // The cards take their natural height above, and the media fills whatever height
                // is left.
                media(Modifier.weight(1f).fillMaxWidth(), true)
            }
        }
    }
}
