/*
 * Shows what the active media session is playing and offers transport controls. Both cards collect
 * MediaSessionBridge.nowPlaying as Compose state and recompose whenever it emits; the full card
 * also tracks AaAudioStreamer.armed for the car-audio chip. The full card's transport actions are
 * built with the embedded media app and the context, while the compact rail card's actions receive
 * only the context. mediaKey sends a key press through AudioManager.
 */
package com.lordavex.drive.ui

import android.content.Context
import android.media.AudioManager
import android.os.SystemClock
import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordavex.drive.launcher.AppEntry
import com.lordavex.drive.media.MediaSessionBridge
import com.lordavex.drive.wire.AaAudioStreamer

/**
 * Now playing with transport (previous, play/pause, next), the car-audio toggle, the source picker
 * and expand. Transport goes to [embeddedMediaApp] when one is open in the media box.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MediaCard(
    modifier: Modifier,
    embeddedMediaApp: AppEntry?,
    embeddedWebApp: WebAppEntry?,
    hint: String?,
    flash: Boolean,
    dense: Boolean,
    onOpenPicker: () -> Unit,
    onToggleExpand: () -> Unit,
    onLongPress: (() -> Unit)?,
) {
    val p = LocalAmni.current
    val ctx = LocalContext.current
    // collectAsState subscribes for as long as the card is composed, so every emission recomposes
    // the card.
    val now = MediaSessionBridge.nowPlaying.collectAsState()
    val audioArmed = AaAudioStreamer.armed.collectAsState()
    val np = now.value
    Column(
        modifier.clip(RoundedCornerShape(14.dp)).background(p.panel.copy(alpha = 0.94f))
            .border(if (flash) 2.dp else 1.dp, if (flash) p.acc else p.hairline, RoundedCornerShape(14.dp))
            .combinedClickable(onClick = MediaCardOpenPicker(onOpenPicker), onLongClick = onLongPress)
            .padding(if (dense) 8.dp else 12.dp).testTag("tile-media"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Header fallback order: the session's app label, then the embedded app, then the web app
        // as emoji plus label, then the hint, and finally "MEDIA".
        Text(np?.appLabel ?: embeddedMediaApp?.label ?: embeddedWebApp?.let { "${it.emoji} ${it.label}" } ?: hint ?: "MEDIA", color = p.acc, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        // A blank title counts as missing, so the card shows "Nothing playing".
        Text(np?.title?.ifBlank { null } ?: "Nothing playing", color = p.ink, fontSize = if (dense) 14.sp else 18.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (np != null && np.artist.isNotBlank()) Text(np.artist, color = p.soft, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            ChromeChip("⏮", false, PrevTrackAction(embeddedMediaApp, ctx), small = dense)
            // With no session, np is null, so the chip shows ▶ unhighlighted.
            ChromeChip(if (np?.playing == true) "⏸" else "▶", np?.playing == true, PlayPauseAction(embeddedMediaApp, ctx), small = dense)
            ChromeChip("⏭", false, NextTrackAction(embeddedMediaApp, ctx), small = dense)
            // The audio toggle is given the Column scope and the armed state, which also sets its
            // label and highlight.
            ChromeChip(if (audioArmed.value) "🔊 CAR" else "🔈", audioArmed.value, MediaCardAudioToggle(ctx, this, audioArmed), small = true)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            ChromeChip("SOURCE", false, MediaCardSourceAction(onOpenPicker), small = true)
            ChromeChip("⤢", false, MediaCardToggleExpand(onToggleExpand), small = true)
        }
    }
}

/** A compact play/pause/skip row for the widget rail. */
@Composable
internal fun QuickMediaCard(compact: Boolean, onOpenPicker: () -> Unit) {
    val ctx = LocalContext.current
    val p = LocalAmni.current
    val np = MediaSessionBridge.nowPlaying.collectAsState().value
    WidgetCard(compact) {
        Text(np?.title?.ifBlank { null } ?: "🎵 Media", color = p.ink, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            ChromeChip("⏮", false, MediaPrevOrKey(ctx), small = true)
            ChromeChip("⏯", false, MediaPlayPause(ctx), small = true)
            ChromeChip("⏭", false, MediaNextOrKey(ctx), small = true)
            ChromeChip("…", false, onOpenPicker, small = true)
        }
    }
}

/** Sends a down/up media key pair through the AudioManager so the active media session receives it. */
internal fun mediaKey(ctx: Context, code: Int) {
    // Both events use the same uptime as down time and event time, and repeat count 0, so they
    // form one instant press.
    val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    val now = SystemClock.uptimeMillis()
    am.dispatchMediaKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0))
    am.dispatchMediaKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0))
}
