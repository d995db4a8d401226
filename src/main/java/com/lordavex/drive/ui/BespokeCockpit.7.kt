package com.lordavex.drive.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordavex.drive.gate.AppCategory
import com.lordavex.drive.launcher.AppEntry
import com.lordavex.drive.media.MediaBrowserHub
import com.lordavex.drive.media.MediaSessionBridge
import com.lordavex.drive.media.NowPlaying
import com.lordavex.drive.voice.VoiceSearch
import com.lordavex.drive.wire.AaAudioStreamer

/**
 * Media deck: for non-audio sources the caller's fallback media sits in a glass box; otherwise a
 * pill-shaped now-playing band with source chips, song search, quick picks and transport controls.
 */
@Composable
fun CapsuleMediaDeck(
    modifier: Modifier,
    embeddedMediaApp: AppEntry?,
    embeddedWebApp: WebAppEntry?,
    mediaHint: String?,
    onOpenMediaPicker: () -> Unit,
    onExpand: () -> Unit,
    fallbackMedia: @Composable (Modifier, Boolean) -> Unit,
) {
    val entry = embeddedMediaApp
    val accent = LocalAmni.current
    val ctx = LocalContext.current
    val notif: NowPlaying? by MediaSessionBridge.nowPlaying.collectAsState()
    val usbArmed by AaAudioStreamer.armed.collectAsState()
    val usbStreaming by AaAudioStreamer.streaming.collectAsState()
    var kbOpen by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    var voiceStatus by remember { mutableStateOf<String?>(null) }

    // The pill deck shows only when no web app is embedded and the embedded entry, if any, is an
    // audio app or in the MEDIA category. With no entry at all it still shows, driven purely by
    // the media notification.
    val audioShellActive =
        embeddedWebApp == null &&
            (entry == null ||
                MediaBrowserHub.isAudioApp(ctx, entry.packageName) ||
                entry.category == AppCategory.MEDIA)
    val useGlassMedia = audioShellActive

    // Target package for every search and quick pick: the embedded app, then the package of the
    // current media notification, then a fixed default. This is never null.
    val pkg = entry?.packageName ?: notif?.pkg ?: "com.spotify.music"
    // Label precedence matches pkg, except a blank notification label is skipped. mediaHint is
    // used as given before the final default.
    val label = entry?.label ?: notif?.appLabel?.takeIf { it.isNotBlank() } ?: (mediaHint ?: "Spotify")
    // No notification counts as not playing, so the button shows ▶.
    val playing = notif?.playing == true
    val title =
        notif?.title?.takeIf { it.isNotBlank() }
            ?: (if (entry != null) "✓ ${entry.label} Signed In" else "Tap ▶ or 🔎 Song")
    val artist =
        notif?.artist?.takeIf { it.isNotBlank() }
            ?: "Phone session synced · tap SOURCE to switch"
    // An icon is loaded only when a media app is embedded. Otherwise the art falls through to the
    // notification art or the note icon.
    val iconBmp = entry?.let { rememberAppIcon(it.packageName) }

    // This spec is rebuilt on every recomposition, so its lambdas always read the current query,
    // pkg and label.
    val dashKb =
        DashKeyboardSpec(
            id = "capsule_deck_search",
            preview = query,
            voiceStatus = voiceStatus,
            placeholder = "Play any song, artist, or mix in $label…",
            enterLabel = "PLAY ↵",
            onText = { query = (query + it).take(64) },
            onBackspace = { query = query.dropLast(1) },
            onClear = { query = "" },
            onEnter = {
                if (query.isNotBlank()) MediaBrowserHub.wakeAndPlay(ctx, pkg, query.trim())
                kbOpen = false
            },
            onVoice = {
                VoiceSearch.listen(
                    ctx,
                    onStatus = { voiceStatus = it },
                    onResult = { said ->
                        voiceStatus = null
                        if (said.isNullOrBlank()) {
                            // On a blank voice result the keyboard stays open and this message
                            // takes the artist line until the next voice attempt clears it.
                            voiceStatus = "didn't catch that — try again"
                        } else {
                            // Unlike typed input, the spoken text is passed untrimmed.
                            MediaBrowserHub.wakeAndPlay(ctx, pkg, said)
                            kbOpen = false
                        }
                    },
                )
            },
            onClose = { kbOpen = false },
        )
    BindDashKeyboard(enabled = kbOpen, spec = dashKb)

    // When the pill deck is off, the caller's fallback media fills a rounded glass box and
    // receives true as its flag.
    if (!useGlassMedia) {
        Box(
            modifier =
                modifier
                    .clip(RoundedCornerShape(30.dp))
                    .background(Brush.horizontalGradient(listOf(accent.glassA, accent.glassB)))
                    .border(1.4.dp, accent.acc.copy(alpha = 0.55f), RoundedCornerShape(30.dp))
                    .padding(7.dp),
        ) { fallbackMedia(Modifier.fillMaxSize(), true) }
    } else {
        // A 999dp corner radius exceeds half of any practical height, so the deck is a full pill.
        // The shadow is applied before the clip so it is not clipped away.
        BoxWithConstraints(
            modifier =
                modifier
                    .shadow(elevation = 8.dp, shape = RoundedCornerShape(999.dp))
                    .clip(RoundedCornerShape(999.dp))
                    .background(Brush.horizontalGradient(listOf(accent.panel2, accent.panel, accent.panel2)))
                    .border(1.4.dp, accent.acc.copy(alpha = 0.55f), RoundedCornerShape(999.dp))
                    .padding(horizontal = 8.dp, vertical = 7.dp),
        ) {
            // Art diameter follows the deck's inner height minus 2dp, clamped to 48..98dp. For
            // example, 80dp gives 78dp, 40dp gives 48dp (taller than the row), and an unbounded
            // height gives 98dp. The play button below reuses this size.
            val artSize = (maxHeight - 2.dp).coerceIn(48.dp, 98.dp)
            Row(
                Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier
                        .size(artSize)
                        .clip(CircleShape)
                        .background(accent.accDim)
                        .border(2.dp, if (playing) accent.acc else accent.hairline, CircleShape)
                        .clickable(onClick = onOpenMediaPicker),
                    contentAlignment = Alignment.Center,
                ) {
                    // Art comes from the media notification, so it may belong to a different app
                    // than the embedded entry. It is preferred over the entry's icon, then a
                    // generic note icon.
                    val art = notif?.art
                    if (art != null) {
                        Image(
                            bitmap = art.asImageBitmap(),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    } else if (iconBmp != null) {
                        Image(
                            bitmap = iconBmp,
                            contentDescription = null,
                            modifier = Modifier.size(artSize * 0.62f).clip(CircleShape),
                        )
                    } else {
                        Icon(Icons.Rounded.MusicNote, null, modifier = Modifier.size(artSize * 0.45f), tint = accent.acc)
                    }
                }
                // Only the text column is weighted, so it absorbs all width left by the art and
                // the transport controls.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "✓ ${label.uppercase()}",
                            color = accent.acc,
                            fontSize = 9.5.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace,
                            modifier = Modifier.clickable(onClick = onOpenMediaPicker),
                        )
                        Box(
                            Modifier
                                .clip(RoundedCornerShape(99.dp))
                                .background(if (usbArmed) accent.accDim else accent.panel2)
                                .border(1.dp, if (usbArmed) accent.acc else accent.hairline, RoundedCornerShape(99.dp))
                                .clickable { AaAudioStreamer.toggle(ctx) }
                                .padding(horizontal = 7.dp, vertical = 2.dp),
                        ) {
                            // The label prefers LIVE whenever streaming, even if not armed. The
                            // colour tracks only the armed state.
                            Text(
                                if (usbStreaming) "🔊 LIVE" else if (usbArmed) "🔊 USB" else "🔊 BT",
                                color = if (usbArmed) accent.acc else accent.soft,
                                fontSize = 8.5.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace,
                            )
                        }
                        Box(
                            Modifier
                                .clip(RoundedCornerShape(99.dp))
                                .background(accent.panel2)
                                .border(1.dp, accent.hairline, RoundedCornerShape(99.dp))
                                .clickable { kbOpen = true }
                                .padding(horizontal = 7.dp, vertical = 2.dp),
                        ) {
                            Text(
                                "🔎 SONG",
                                color = accent.ink,
                                fontSize = 8.5.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace,
                            )
                        }
                        Box(
                            Modifier
                                .clip(RoundedCornerShape(99.dp))
                                .background(accent.accDim)
                                .border(1.dp, accent.acc.copy(alpha = 0.6f), RoundedCornerShape(99.dp))
                                .clickable {
                                    // The mic chip listens without opening the keyboard. A blank
                                    // result is dropped silently, and kbOpen is left as it was.
                                    VoiceSearch.listen(
                                        ctx,
                                        onStatus = { voiceStatus = it },
                                        onResult = { q ->
                                            voiceStatus = null
                                            if (!q.isNullOrBlank()) MediaBrowserHub.wakeAndPlay(ctx, pkg, q)
                                        },
                                    )
                                }
                                .padding(horizontal = 7.dp, vertical = 2.dp),
                        ) { Text("🎤", fontSize = 9.5.sp) }
                        Box(
                            Modifier
                                .clip(RoundedCornerShape(99.dp))
                                .background(accent.panel2)
                                .border(1.dp, accent.hairline, RoundedCornerShape(99.dp))
                                .clickable { onExpand() }
                                .padding(horizontal = 7.dp, vertical = 2.dp),
                        ) { Text("⤢", color = accent.ink, fontSize = 9.sp, fontWeight = FontWeight.Bold) }
                    }
                    Text(
                        title,
                        color = accent.ink,
                        fontSize = 13.5.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The artist line and quick picks share one horizontally scrolling row, so the
                    // chips never squeeze the text.
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A pending voice status replaces the artist line and is tinted accent
                        // while set.
                        Text(
                            voiceStatus ?: artist,
                            color = if (voiceStatus != null) accent.acc else accent.soft,
                            fontSize = 10.5.sp,
                            maxLines = 1,
                        )
                        // Quick-pick chips that start the named mix in the active player
                        for (pick in listOf("Liked Songs", "Driving Mix", "Chill Mix")) {
                            // The pick's own text is sent as the query to the same pkg as typed
                            // searches.
                            Box(
                                Modifier
                                    .clip(RoundedCornerShape(99.dp))
                                    .background(accent.panel)
                                    .border(1.dp, accent.hairline, RoundedCornerShape(99.dp))
                                    .clickable { MediaBrowserHub.wakeAndPlay(ctx, pkg, pick) }
                                    .padding(horizontal = 7.dp, vertical = 2.dp),
                            ) {
                                Text(
                                    "▶ $pick",
                                    color = accent.acc,
                                    fontSize = 8.5.sp,
                                    fontWeight = FontWeight.Bold,
                                    fontFamily = FontFamily.Monospace,
                                )
                            }
                        }
                    }
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Transport calls receive entry, which is null when no media app is embedded.
                    Box(
                        Modifier
                            .size(34.dp)
                            .clip(CircleShape)
                            .background(accent.panel)
                            .border(1.dp, accent.hairline, CircleShape)
                            .clickable(onClick = BespokeCircularMediaPodPreviousAction(entry, ctx)),
                        contentAlignment = Alignment.Center,
                    ) { Icon(Icons.Rounded.SkipPrevious, "Prev", modifier = Modifier.size(18.dp), tint = accent.ink) }
                    // The play control is as large as the art, so it scales with deck height while
                    // prev and next stay at 34dp.
                    Box(
                        Modifier
                            .size(artSize)
                            .clip(CircleShape)
                            .background(accent.accentBrush)
                            .clickable(onClick = BespokeMediaPlayPauseAction(entry, ctx)),
                        contentAlignment = Alignment.Center,
                    ) { Text(if (playing) "❚❚" else "▶", color = accent.onAcc, fontSize = 17.sp, fontWeight = FontWeight.Bold) }
                    Box(
                        Modifier
                            .size(34.dp)
                            .clip(CircleShape)
                            .background(accent.panel)
                            .border(1.dp, accent.hairline, CircleShape)
                            .clickable(onClick = BespokeMediaNextAction(entry, ctx)),
                        contentAlignment = Alignment.Center,
                    ) { Icon(Icons.Rounded.SkipNext, "Next", modifier = Modifier.size(18.dp), tint = accent.ink) }
                }
            }
        }
    }
}
