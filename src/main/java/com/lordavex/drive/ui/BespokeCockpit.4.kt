package com.lordavex.drive.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordavex.drive.gate.AppCategory
import com.lordavex.drive.launcher.AppEntry
import com.lordavex.drive.media.MediaBrowserHub
import com.lordavex.drive.media.MediaSessionBridge
import com.lordavex.drive.media.NowPlaying
import com.lordavex.drive.voice.VoiceSearch
import com.lordavex.drive.wire.AaAudioStreamer
import kotlin.math.roundToInt

/**
 * Circular media pod: a native-audio transport cluster (art, track text, prev/play/next,
 * song search and voice), or an embedded porthole with crown buttons for other sources.
 */
@Composable
fun BespokeCircularMediaPod(
    modifier: Modifier,
    embeddedMediaApp: AppEntry?,
    embeddedWebApp: WebAppEntry?,
    mediaHint: String?,
    onOpenMediaPicker: () -> Unit,
    onClearMediaApp: () -> Unit,
    onExpand: () -> Unit,
    portholeFallback: @Composable (Modifier, Boolean) -> Unit,
) {
    val pal = LocalAmni.current
    val appCtx = LocalContext.current
    val density = LocalDensity.current

    val nowPlaying by MediaSessionBridge.nowPlaying.collectAsState()
    val audioArmed by AaAudioStreamer.armed.collectAsState()
    val audioStreaming by AaAudioStreamer.streaming.collectAsState()

    var searchExpanded by remember { mutableStateOf(false) }
    var searchQuery by remember { mutableStateOf("") }
    var voiceStatus by remember { mutableStateOf<String?>(null) }

    // Native audio = no embedded web app, and either no media app or an audio/media app.
    val isNativeAudio = embeddedWebApp == null &&
        (embeddedMediaApp == null ||
            MediaBrowserHub.isAudioApp(appCtx, embeddedMediaApp.packageName) ||
            embeddedMediaApp.category == AppCategory.MEDIA)

    // Target package for search and voice playback: the embedded app, then the session's source,
    // then a fixed default. The transport buttons pass only the embedded app's package, which may
    // be null.
    val activePkg = embeddedMediaApp?.packageName
        ?: nowPlaying?.pkg
        ?: "com.spotify.music"

    // A blank session label is skipped so the hint or default text shows instead.
    val appBadge = embeddedMediaApp?.label
        ?: nowPlaying?.appLabel?.takeIf { it.isNotBlank() }
        ?: mediaHint
        ?: "Spotify / Audio"

    // A missing session counts as paused, which drives the ring, the art border and the play
    // glyph.
    val playing = nowPlaying?.playing == true

    // A blank session title falls through to a prompt that depends on whether an app is embedded.
    val trackTitle = nowPlaying?.title?.takeIf { it.isNotBlank() }
        ?: if (embeddedMediaApp != null) "Ready · ${embeddedMediaApp.label}"
        else "Tap ▶ or 🔎 Song"

    val trackArtist = nowPlaying?.artist?.takeIf { it.isNotBlank() }
        ?: if (embeddedMediaApp != null) "✓ Signed in on phone"
        else "Tap badge to switch app"

    // The icon is loaded only for an embedded app. Otherwise the art falls back straight to the
    // note glyph.
    val appIcon = if (embeddedMediaApp != null) rememberAppIcon(embeddedMediaApp.packageName) else null

    val keyboardVisible = searchExpanded
    val searchText = searchQuery
    val searchLabel = "Search song, artist, or playlist in $appBadge…"

    // Keyboard visibility follows searchExpanded, so every path that clears it also dismisses the
    // keyboard.
    BindDashKeyboard(
        enabled = keyboardVisible,
        spec = DashKeyboardSpec(
            id = "circular_turntable_search",
            preview = searchText,
            voiceStatus = voiceStatus,
            placeholder = searchLabel,
            enterLabel = "PLAY ↵",
            onText = { ch ->
                searchQuery = (searchQuery + ch).take(64)
            },
            onBackspace = { searchQuery = searchQuery.dropLast(1) },
            onClear = { searchQuery = "" },
            onEnter = {
                val q = searchQuery.trim()
                if (q.isNotEmpty()) {
                    // A blank or whitespace-only query plays nothing, but submitting still closes
                    // the keyboard.
                    MediaBrowserHub.wakeAndPlay(appCtx, activePkg, q)
                }
                searchExpanded = false
            },
            onVoice = {
                VoiceSearch.listen(
                    appCtx,
                    { voiceStatus = it },
                    { said ->
                        voiceStatus = null
                        if (said == null) return@listen
                        // Only the displayed query is capped at 64 characters, matching typed
                        // input. The full recognised phrase is what gets played.
                        searchQuery = said.take(64)
                        MediaBrowserHub.wakeAndPlay(appCtx, activePkg, said)
                        // A recognised phrase plays at once and closes the keyboard, without
                        // waiting for submit.
                        searchExpanded = false
                    },
                )
            },
            onClose = { searchExpanded = false },
        ),
    )

    BoxWithConstraints(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        val boxW = maxWidth
        val boxH = maxHeight
        // The pod is a square set by the shorter side minus 4dp, but never below 154dp, so it can
        // overflow a box narrower than 158dp. A 300×240dp box gives a 236dp pod.
        val podSize = (minOf(boxW, boxH) - 4.dp).coerceAtLeast(154.dp)
        // Padding is 6.8% of the pod, clamped to 11–20dp. A 236dp pod gives 16.05dp, and the 154dp
        // minimum gives 10.47dp, which is raised to 11dp.
        val pad = (podSize * 0.068f).coerceIn(11.dp, 20.dp)
        // Pixel radius for the crown buttons and label offset: half the pod minus 42% of the
        // padding, so it lies inside the ring's padded band. For a 236dp pod with 16.05dp padding,
        // that is 118 − 6.74 = 111.26dp, converted with the current density.
        val innerRadius = with(density) { ((podSize * 0.5f) - pad * 0.42f).toPx() }

        if (!isNativeAudio) {
            Box(Modifier.size(podSize), contentAlignment = Alignment.Center) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(pad)
                        .shadow(10.dp, CircleShape)
                        .clip(CircleShape)
                        .background(pal.panel)
                        .border(2.dp, pal.accentBrush, CircleShape),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The fallback content fills the clipped circle, so it is cut to the
                    // porthole's round edge.
                    portholeFallback(Modifier.fillMaxSize(), true)
                }
                // A web app's emoji and label take precedence over the media badge.
                val ringLabelText = if (embeddedWebApp != null) {
                    "${embeddedWebApp.emoji} ${embeddedWebApp.label}"
                } else appBadge
                Box(
                    modifier = Modifier
                        .offset {
                            // Pixel offset from centre, scaled by the ring radius: left by 18% and
                            // down by 36%. A 300px radius gives (−54, 108).
                            IntOffset(
                                (-innerRadius * 0.18f).roundToInt(),
                                (innerRadius * 0.36f).roundToInt(),
                            )
                        }
                        .clip(RoundedCornerShape(99.dp))
                        .background(pal.panel.copy(alpha = 0.96f))
                        .border(1.dp, pal.acc, RoundedCornerShape(99.dp))
                        .clickable(onClick = { onOpenMediaPicker() })
                        .padding(horizontal = 10.dp, vertical = 3.dp),
                ) {
                    Text(
                        ringLabelText,
                        color = pal.acc,
                        fontSize = 9.sp,
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // This crown and the expand crown sit at 142° and 38°, mirror images about 90°, on
                // the same radius.
                PolarCrownButton(
                    radiusPx = innerRadius,
                    angleDeg = 142f,
                    label = "✕",
                    onClick = onClearMediaApp,
                )
                PolarCrownButton(
                    radiusPx = innerRadius,
                    angleDeg = 38f,
                    label = "⤢",
                    onClick = onExpand,
                )
            }
        } else {
            // Artwork is 36% of the pod (54–124dp) and the transport buttons are 16% (30–44dp). A
            // 200dp pod gives 72dp art, 32dp buttons and the cramped text sizes.
            val artSize = (podSize * 0.36f).coerceIn(54.dp, 124.dp)
            val transportSize = (podSize * 0.16f).coerceIn(30.dp, 44.dp)
            // Below 215dp the fonts and the search and play buttons switch to their smaller sizes.
            val cramped = podSize < 215.dp

            Box(Modifier.size(podSize), contentAlignment = Alignment.Center) {
                // Ring reflects the playback state.
                Canvas(Modifier.fillMaxSize()) {
                    drawCircle(
                        color = pal.hairline,
                        style = Stroke(width = 1.dp.toPx()),
                    )
                    // The accent ring is drawn over the hairline only while playing, so paused
                    // shows just the thin outline.
                    if (playing) {
                        drawCircle(
                            brush = pal.accentBrush,
                            style = Stroke(width = 1.5.dp.toPx()),
                        )
                    }
                }

                // Header, transport and title/search rows spread over the circle.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = podSize * 0.13f, vertical = podSize * 0.11f),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // TOP ROW — source chip + audio route pill.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Capped at 46% of the pod so the badge and route pill fit one row. Longer
                        // labels are ellipsised.
                        Box(
                            modifier = Modifier
                                .widthIn(max = podSize * 0.46f)
                                .clip(RoundedCornerShape(99.dp))
                                .background(pal.accDim)
                                .border(1.dp, pal.acc.copy(alpha = 0.65f), RoundedCornerShape(99.dp))
                                .clickable(onClick = { onOpenMediaPicker() })
                                .padding(horizontal = 8.dp, vertical = 3.dp),
                        ) {
                            Text(
                                "✓ $appBadge",
                                color = pal.acc,
                                fontSize = if (cramped) 8.5.sp else 9.5.sp,
                                fontFamily = FontFamily.Monospace,
                                fontWeight = FontWeight.Bold,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                        }
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(99.dp))
                                .background(
                                    if (audioArmed) pal.accDim else pal.panel2,
                                )
                                .border(
                                    1.dp,
                                    if (audioArmed) pal.acc else pal.hairline,
                                    RoundedCornerShape(99.dp),
                                )
                                .clickable(onClick = { AaAudioStreamer.setArmed(appCtx, !audioArmed) })
                                .padding(horizontal = 7.dp, vertical = 3.dp),
                        ) {
                            // Streaming takes precedence over armed, so LIVE shows only while
                            // audio flows. USB means armed but idle, and BT means not armed.
                            Text(
                                if (audioStreaming) "🔊 LIVE" else if (audioArmed) "🔊 USB" else "🔊 BT",
                                color = if (audioArmed) pal.acc else pal.soft,
                                fontSize = 8.5.sp,
                                fontFamily = FontFamily.Monospace,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }

                    // TRANSPORT — prev / artwork / next.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The previous, play/pause and next buttons pass the embedded package, or
                        // null when none is embedded.
                        Box(
                            modifier = Modifier
                                .size(transportSize)
                                .clip(CircleShape)
                                .background(pal.panel2)
                                .border(1.dp, pal.hairline, CircleShape)
                                .clickable(onClick = BespokeCircularMediaPodPreviousAction(embeddedMediaApp, appCtx)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                imageVector = Icons.Rounded.SkipPrevious,
                                contentDescription = "Prev",
                                modifier = Modifier.size(transportSize * 0.56f),
                                tint = pal.ink,
                            )
                        }
                        // Tapping the artwork toggles play or pause, the same as the main play
                        // button below.
                        Box(
                            modifier = Modifier
                                .size(artSize)
                                .shadow(9.dp, CircleShape)
                                .clip(CircleShape)
                                .background(pal.accDim)
                                .border(
                                    2.dp,
                                    if (playing) pal.acc else pal.line2,
                                    CircleShape,
                                )
                                .clickable(onClick = BespokeMediaPlayPauseAction(embeddedMediaApp, appCtx)),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Album art first, then the app icon, then a generic note.
                            val artBitmap = nowPlaying?.art
                            if (artBitmap != null) {
                                Image(
                                    bitmap = artBitmap.asImageBitmap(),
                                    contentDescription = null,
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop,
                                )
                            } else if (appIcon != null) {
                                Image(
                                    bitmap = appIcon,
                                    contentDescription = null,
                                    modifier = Modifier
                                        .size(artSize * 0.62f)
                                        .clip(CircleShape),
                                )
                            } else {
                                Icon(
                                    Icons.Rounded.MusicNote,
                                    contentDescription = null,
                                    modifier = Modifier.size(artSize * 0.48f),
                                    tint = pal.acc,
                                )
                            }
                            // A small centre disc drawn over whichever image is shown, never
                            // smaller than 12dp.
                            Box(
                                modifier = Modifier
                                    .size((artSize * 0.22f).coerceAtLeast(12.dp))
                                    .clip(CircleShape)
                                    .background(pal.bg.copy(alpha = 0.88f))
                                    .border(1.5.dp, pal.acc, CircleShape),
                            )
                        }
                        Box(
                            modifier = Modifier
                                .size(transportSize)
                                .clip(CircleShape)
                                .background(pal.panel2)
                                .border(1.dp, pal.hairline, CircleShape)
                                .clickable(onClick = BespokeMediaNextAction(embeddedMediaApp, appCtx)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                imageVector = Icons.Rounded.SkipNext,
                                contentDescription = "Next",
                                modifier = Modifier.size(transportSize * 0.56f),
                                tint = pal.ink,
                            )
                        }
                    }

                    // TITLE + SEARCH + PLAY — bottom.
                    Column(
                        modifier = Modifier
                            .widthIn(max = podSize * 0.72f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            trackTitle,
                            color = pal.ink,
                            fontSize = if (cramped) 11.5.sp else 13.5.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        // While voice input reports a status, it replaces the artist line and is
                        // tinted with the accent colour.
                        Text(
                            voiceStatus ?: trackArtist,
                            color = if (voiceStatus != null) pal.acc else pal.soft,
                            fontSize = if (cramped) 9.5.sp else 10.5.sp,
                            textAlign = TextAlign.Center,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )

                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Toggles the keyboard through searchExpanded. The filled background
                            // shows it is open.
                            Box(
                                modifier = Modifier
                                    .size(if (cramped) 29.dp else 34.dp)
                                    .clip(CircleShape)
                                    .background(if (searchExpanded) pal.acc else pal.panel2)
                                    .border(1.dp, pal.acc.copy(alpha = 0.65f), CircleShape)
                                    .clickable(onClick = { searchExpanded = !searchExpanded }),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text("🔎", fontSize = if (cramped) 11.sp else 12.5.sp)
                            }
                            Box(
                                modifier = Modifier
                                    .size(if (cramped) 36.dp else 44.dp)
                                    .shadow(6.dp, CircleShape)
                                    .clip(CircleShape)
                                    .background(pal.accentBrush)
                                    .clickable(onClick = BespokeMediaPlayPauseAltAction(embeddedMediaApp, appCtx)),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    if (playing) "❚❚" else "▶",
                                    color = pal.onAcc,
                                    fontSize = if (cramped) 13.sp else 15.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                            Box(
                                modifier = Modifier
                                    .size(if (cramped) 29.dp else 34.dp)
                                    .clip(CircleShape)
                                    .background(if (voiceStatus != null) pal.acc else pal.accDim)
                                    .border(1.dp, pal.acc.copy(alpha = 0.65f), CircleShape)
                                    .clickable(onClick = {
                                        VoiceSearch.listen(
                                            appCtx,
                                            { voiceStatus = it },
                                            { said ->
                                                voiceStatus = null
                                                // Unlike the keyboard's voice action, this leaves
                                                // the search query untouched and does not change
                                                // whether the keyboard is open.
                                                if (said != null) MediaBrowserHub.wakeAndPlay(appCtx, activePkg, said)
                                            },
                                        )
                                    }),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text("🎤", fontSize = if (cramped) 11.sp else 12.5.sp)
                            }
                        }
                    }
                }

                // Native mode keeps only the expand crown. Clearing the source is done through the
                // badge's picker instead.
                PolarCrownButton(
                    radiusPx = innerRadius,
                    angleDeg = 38f,
                    label = "⤢",
                    onClick = onExpand,
                )
            }
        }
    }

}
