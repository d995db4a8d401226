/*
 * Lays out a native media app's tile, placing the two sections side by side or stacked depending
 * on the box's proportions, and attaches a search keyboard to it. The caller supplies the
 * now-playing and library sections as composable lambdas. This function picks their modifiers, a
 * size value and a flag for each layout. Search text and voice status live in the passed
 * MutableStates, which the keyboard callbacks edit. The shared keyboard binder is tried first, and
 * the on-screen keyboard is drawn only when the binder does not take the spec.
 */
package com.lordavex.drive.media

import android.content.Context
import android.support.v4.media.session.MediaControllerCompat
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lordavex.drive.launcher.AppEntry
import com.lordavex.drive.ui.BindDashKeyboard
import com.lordavex.drive.ui.CarTouchKeyboard
import com.lordavex.drive.ui.DashKeyboardSpec
import com.lordavex.drive.ui.DismissKeyboardAction

@Composable
internal fun BoxWithConstraintsScope.NativeMediaAppTileContent(
    app: AppEntry,
    ctx: Context,
    ctrl: MutableState<MediaControllerCompat?>,
    searchQuery: MutableState<String>,
    voiceStatus: MutableState<String?>,
    showKb: MutableState<Boolean>,
    items: SnapshotStateList<BrowseNode>,
    nowPlaying: @Composable (Modifier, Dp, Boolean) -> Unit,
    library: @Composable (Modifier) -> Unit,
) {
    val maxH = maxHeight
    val maxW = maxWidth
    // Wide needs the width to exceed 1.25 times the height and also 480dp. For example, 800x400dp
    // is wide (800 > 500), while 600x500dp is not (600 < 625).
    val wide = maxW > maxH * 1.25f && maxW > 480.dp
    if (wide) {
        Row(
            Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both sections share the row width equally through weight(1f). The size is 45% of the
            // height capped at 147dp, so a 200dp-tall box gives 90dp. The flag is false here but
            // true in the stacked layout.
            nowPlaying(
                Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                minOf(maxH * 0.45f, 147.dp),
                false,
            )
            // Skip the library entirely when there are no items.
            if (items.isNotEmpty()) {
                library(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                )
            }
        }
    } else {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(11.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The size is 67dp when the box is under 300dp tall and 97dp otherwise.
            nowPlaying(
                Modifier.fillMaxWidth(),
                if (maxH < 300.dp) 67.dp else 97.dp,
                true,
            )
            if (items.isNotEmpty()) {
                // The library fills whatever height is left below now-playing.
                library(Modifier.weight(1f).fillMaxWidth())
            }
        }
    }

    // Media search keyboard, bound through the shared `BindDashKeyboard`
    // binder; when that does not take it, the on-screen keyboard is shown.
    val keyboardSpec = DashKeyboardSpec(
        id = "native_media_${app.packageName}",
        preview = searchQuery.value,
        voiceStatus = voiceStatus.value,
        placeholder = "Search ${app.label}",
        enterLabel = "PLAY",
        onText = remember { SearchQueryAppend(searchQuery) },
        onBackspace = remember { SearchQueryBackspace(searchQuery) },
        onClear = remember { SearchQueryClear(searchQuery) },
        onEnter = RunSearchAction(searchQuery, app, ctx, ctrl, showKb),
        onVoice = VoiceSearchSpecAction(ctx, voiceStatus, searchQuery, app, ctrl, showKb),
        onClose = remember { HideKeyboardAction(showKb) },
    )
    // The binder's result tells whether it took the spec. The spec is rebuilt on each composition,
    // so preview and voice status track current state; onEnter and onVoice are recreated each time
    // while the other callbacks are remembered.
    val externalKeyboard = BindDashKeyboard(showKb.value, keyboardSpec)
    if (showKb.value && !externalKeyboard) {
        // This full-size clickable layer closes the keyboard when the user taps outside it and
        // pins the keyboard to the bottom center.
        Box(
            Modifier
                .fillMaxSize()
                .clickable(onClick = remember { DismissKeyboardAction(showKb) }),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // Every field comes from the same spec, so both keyboard paths show the same text and
            // run the same actions.
            CarTouchKeyboard(
                preview = keyboardSpec.preview,
                voiceStatus = keyboardSpec.voiceStatus,
                placeholder = keyboardSpec.placeholder,
                enterLabel = keyboardSpec.enterLabel,
                onText = keyboardSpec.onText,
                onBackspace = keyboardSpec.onBackspace,
                onClear = keyboardSpec.onClear,
                onEnter = keyboardSpec.onEnter,
                onVoice = keyboardSpec.onVoice,
                onClose = keyboardSpec.onClose,
            )
        }
    }
}
