/*
 * Draws the header controls of a media-source sheet: a title, three tab chips, a filter chip and a
 * close chip. The tab index, keyboard visibility and query text live in MutableState objects owned
 * by the caller. The chips read them through the small getter helpers and change them only through
 * handler classes such as SelectTabAction, ToggleShowKb and CloseSheet. The composable emits its
 * elements as siblings without its own layout container, so their arrangement comes from the
 * caller's layout scope.
 */
package com.lordavex.drive.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordavex.drive.launcher.AppEntry

@Composable
fun MediaSourceSheetBody(
    palette: AmniPalette,
    allApps: List<AppEntry>,
    onClose: () -> Unit,
    tab: MutableState<Int>,
    showKb: MutableState<Boolean>,
    query: MutableState<String>,
) {
    Text(
        "MEDIA BOX",
        color = palette.acc,
        fontSize = 11.5.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Monospace,
        letterSpacing = 1.sp,
        modifier = Modifier.padding(vertical = 5.dp),
    )
    // Tab indices follow list order (0, 1, 2); with 12 apps the last label reads "ALL (12)". A tab
    // value outside 0..2 highlights no chip.
    val tabLabels = listOf("SIGNED-IN AUDIO", "CAR WEB APPS", "ALL (${allApps.size})")
    tabLabels.forEachIndexed { i, label ->
        val on = getTab(tab) == i
        Box(
            Modifier
                .clip(RoundedCornerShape(99.dp))
                .background(if (on) palette.acc else palette.panel2)
                .border(1.dp, palette.acc.copy(alpha = .6f), RoundedCornerShape(99.dp))
                .clickable(onClick = remember(i) { SelectTabAction(i, tab) })
                .padding(horizontal = 9.dp, vertical = 4.dp),
        ) {
            Text(
                label,
                color = if (on) palette.onAcc else palette.ink,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
            )
        }
    }
    Box(
        Modifier
            .clip(RoundedCornerShape(99.dp))
            .background(
                if (!isShowKb(showKb) && getQuery(query)
                        .isBlank()
                ) palette.panel2 else palette.acc,
            )
            .border(1.dp, palette.acc.copy(alpha = .65f), RoundedCornerShape(99.dp))
            .clickable(onClick = remember { ToggleShowKb(showKb) })
            .padding(horizontal = 9.dp, vertical = 4.dp),
    ) {
        // A blank or whitespace-only query shows "🔎 FILTER"; otherwise at most 10 characters
        // appear, e.g. "highway radio" becomes "🔎 highway ra".
        Text(
            if (getQuery(query).isBlank()) "🔎 FILTER" else "🔎 " + getQuery(query).take(10),
            color = if (!isShowKb(showKb) && getQuery(query).isBlank()) palette.acc else palette.onAcc,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
        )
    }
    Box(
        Modifier
            .clip(RoundedCornerShape(99.dp))
            .background(palette.panel2)
            .border(1.dp, palette.hairline, RoundedCornerShape(99.dp))
            .clickable(onClick = remember(onClose) { CloseSheet(onClose) })
            .padding(horizontal = 10.dp, vertical = 4.dp),
    ) {
        Text(
            "CLOSE ✕",
            color = palette.ink,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
        )
    }
}

/**
 * Thin accessors over MutableState.value; the writes notify Compose, so composables that read the
 * same state recompose.
 */
internal fun getTab(tab: MutableState<Int>): Int = tab.value
internal fun isShowKb(showKb: MutableState<Boolean>): Boolean = showKb.value
internal fun setShowKb(showKb: MutableState<Boolean>, on: Boolean) { showKb.value = on }
internal fun getQuery(query: MutableState<String>): String = query.value
internal fun setQuery(query: MutableState<String>, v: String) { query.value = v }
internal fun setVoiceStatus(voiceStatus: MutableState<String?>, v: String?) { voiceStatus.value = v }

/** Selects tab [i] of the media source sheet. */
internal class SelectTabAction(private val i: Int, private val tab: MutableState<Int>) : () -> Unit {
    /**
     * Storing the index recomposes the tab chips, moving the accent colours to the chosen one.
     */
    override fun invoke() { tab.value = i }
}

