/*
 * Draws place search results from its parameters and keeps no state of its own except the scroll
 * position. Tapping a row or its GO chip calls onGo with that place. The +STOP chip calls
 * onAddStop and appears only when hasStopsRoute is true. The trailing messages depend only on the
 * searching flag, the trimmed query length and whether results is empty.
 */
package com.lordavex.drive.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lordavex.drive.map.Place

//  Searching status, up to seven places with GO / +STOP actions, then empty-state or typing hint.
@Composable
internal fun ResultsPane(
    rMod: Modifier,
    dense: Boolean,
    splitCols: Boolean,
    pal: AmniPalette,
    query: String,
    searching: Boolean,
    results: List<Place>,
    onGo: (Place) -> Unit,
    hasStopsRoute: Boolean,
    onAddStop: (Place) -> Unit,
) {
    // In dense mode the height is fixed at 137dp when splitCols is set, otherwise 84dp; out of
    // dense mode the height comes from rMod. verticalScroll lets rows beyond that height scroll,
    // and rememberScrollState keeps the offset across recompositions.
    Column(
        rMod
            .then(
                if (dense) Modifier.height(if (splitCols) 137.dp else 84.dp) else Modifier,
            )
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The status line sits above any results already passed in, because results are not hidden
        // while searching.
        if (searching) Text("SEARCHING…", color = pal.acc, fontSize = 10.5.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        // With 12 results, only the first 7 are drawn, in list order, and the other 5 are not
        // reachable here.
        results.take(7).forEach { r ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(9.dp))
                    .background(pal.panel2.copy(alpha = 0.92f))
                    .border(1.dp, pal.hairline, RoundedCornerShape(9.dp))
                    .clickable { onGo(r) }
                    .padding(horizontal = 8.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                // weight(1f) gives the text the width the chips leave over, so the chips stay at
                // the right edge and long text is cut to one line with an ellipsis.
                Column(Modifier.weight(1f)) {
                    Text(r.name, color = pal.ink, fontSize = 12.5.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // An empty detail drops the second line, which makes that row shorter.
                    if (r.detail.isNotEmpty()) Text(r.detail, color = pal.soft, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // The chip has its own clickable that calls onGo, the same callback as the whole
                // row.
                Box(
                    Modifier.clip(RoundedCornerShape(7.dp)).background(pal.acc).clickable { onGo(r) }.padding(horizontal = 9.dp, vertical = 5.dp),
                ) {
                    Text("GO", color = pal.onAcc, fontSize = 10.5.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                }
                if (hasStopsRoute) {
                    Box(
                        Modifier
                            .clip(RoundedCornerShape(7.dp))
                            .border(1.dp, pal.acc, RoundedCornerShape(7.dp))
                            .clickable { onAddStop(r) }
                            .padding(horizontal = 7.dp, vertical = 5.dp),
                    ) {
                        Text("+STOP", color = pal.acc, fontSize = 9.5.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                    }
                }
            }
        }
        // The length check uses the trimmed query, so " a " counts as 1 character and shows the
        // hint below instead. "ab" with no results and no search running shows this message.
        if (!searching && query.trim().length >= 2 && results.isEmpty()) {
            Text(
                "NO MATCHES — TRY CITY OR FULLER ADDRESS",
                color = pal.soft,
                fontSize = 10.sp,
                fontFamily = FontFamily.Monospace,
            )
        }
        // This condition does not look at results, so the hint can appear below rows that were
        // passed in.
        if (!searching && query.trim().length < 2) {
            Text("Type 2+ letters or tap 🎤 Voice", color = pal.dim, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
        }
    }
}
