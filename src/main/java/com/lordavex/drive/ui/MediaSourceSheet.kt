/*
 * Lets the user pick the media box's source from tabbed lists filtered by a query typed on the car
 * keyboard. While the sheet is composed, an AudioManager playback callback updates playing and
 * playingLabel, which show a play/pause chip when active. MediaSourceSheetBody receives the tab,
 * keyboard and query states. The result list below reads the same states.
 */
package com.lordavex.drive.ui

import android.content.Context
import android.media.AudioManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.lordavex.drive.launcher.AppEntry

/** Chooses the media box's source: a signed-in audio app, a car web app, or any app. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun MediaSourceSheet(
    mediaApps: List<AppEntry>,
    allApps: List<AppEntry>,
    onClose: () -> Unit,
    onPickApp: (AppEntry) -> Unit,
    onPickWeb: (WebAppEntry) -> Unit,
) {
    val p = LocalAmni.current
    val ctx = LocalContext.current
    // Tab 0 lists mediaApps, tab 1 the web catalog, and any other value allApps.
    val tab = remember { mutableStateOf(0) }
    val showKb = remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }
    val playing = remember { mutableStateOf(false) }
    val playingLabel = remember { mutableStateOf("No active music") }
    // Keyed by Unit, so the callback is registered once each time the sheet enters composition.
    // MediaSourceDisposable's result runs when the sheet leaves.
    DisposableEffect(Unit) {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val cb = RememberMediaSourceCallback(am, playing, playingLabel)
        am.registerAudioPlaybackCallback(cb, null)
        MediaSourceDisposable(am, cb)
    }
    DashSheet(onClose) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            MediaSourceSheetBody(p, allApps, onClose, tab, showKb, query)
        }
        if (playing.value) ChromeChip("⏯ ${playingLabel.value}", true, MediaSourcePlayPauseAndClose(ctx, onClose), small = true)
        val q = query.value.trim()
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            when (tab.value) {
                // The filter is a case-insensitive substring match; an empty trimmed query keeps
                // every entry.
                1 -> WebAppEntry.CATALOG.filter { q.isEmpty() || it.label.contains(q, true) }
                    .forEach { w -> ChromeChip("${w.emoji} ${w.label}", false, MediaSourceWebPick(onPickWeb, w)) }
                else -> (if (tab.value == 0) mediaApps else allApps).filter { q.isEmpty() || it.label.contains(q, true) }
                    .forEach { a -> ChromeChip(a.label, false, { onPickApp(a) }) }
            }
        }
        if (showKb.value) {
            CarTouchKeyboard(
                query.value, null,
                { t -> query.value = (query.value + t).take(40) },
                { query.value = query.value.dropLast(1) },
                MediaSourceHideKeyboardFirst(showKb),
                onClose = MediaSourceHideKeyboardSecond(showKb),
                placeholder = "Filter sources…",
                enterLabel = "DONE",
                onClear = MediaSourceClearQuery(query),
            )
        }
    }
}
