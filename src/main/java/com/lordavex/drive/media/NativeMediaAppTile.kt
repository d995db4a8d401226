/*
 * Builds a Compose tile for one media app that shows now-playing details and transport buttons,
 * plus the app's browsable library when it exports a browser service. The per-app state is keyed
 * on the package name, so switching apps starts from empty values. A DisposableEffect connects a
 * MediaBrowserCompat whose callbacks fill that state, and the tile merges it with
 * MediaSessionBridge's snapshot when that snapshot belongs to the same package. Each transport
 * action tries the connected controller first, then the session bridge, then a targeted media key
 * or wake. The final layout is handed to NativeMediaAppTileContent along with the nowPlaying and
 * library lambdas.
 */
package com.lordavex.drive.media

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.LibraryMusic
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.lordavex.drive.launcher.AppEntry
import com.lordavex.drive.ui.CarIconButton
import com.lordavex.drive.ui.CarTileHeader
import com.lordavex.drive.ui.GlassCard
import com.lordavex.drive.ui.LocalAmni
import com.lordavex.drive.voice.VoiceSearch
import java.util.LinkedHashSet
import kotlin.jvm.internal.Ref

/**
 * Formats milliseconds as minutes:seconds, clamping negatives to zero and never wrapping into
 * hours: 125000 gives 125 s, so "2:05", and 3723000 gives "62:03".
 */
private fun fmtMs(ms: Long): String {
    val s = (ms.coerceAtLeast(0)) / 1000
    return "${s / 60}:${(s % 60).toString().padStart(2, '0')}"
}

/**
 * Native tile media experience: now-playing transport for the app and, when the
 * app exports a MediaBrowserService, its browsable library and song search.
 */
@Composable
fun NativeMediaAppTile(
    app: AppEntry,
    modifier: Modifier,
    isExpanded: Boolean = false,
    onToggleExpand: (() -> Unit)? = null,
    onOpenWebFallback: (() -> Unit)? = null,
    onChangeApp: () -> Unit,
    onCloseToControls: () -> Unit,
) {
    // Supplies the acc, accDim, ink, soft, panel and panel2 colors used throughout the layout
    // below.
    val a = LocalAmni.current
    val ctx = LocalContext.current
    // Collecting the bridge flow as state recomposes the tile whenever any app's session snapshot
    // changes; the match against this package happens further down.
    val amniNowPlaying by MediaSessionBridge.nowPlaying.collectAsState()
    // Keying each remember on packageName throws away the previous app's browser, controller and
    // metadata when the tile switches apps, instead of showing them under the new app.
    val mb = remember(app.packageName) { mutableStateOf<MediaBrowserCompat?>(null) }
    val ctrl = remember(app.packageName) { mutableStateOf<MediaControllerCompat?>(null) }
    val connected = remember(app.packageName) { mutableStateOf(false) }
    // Starts as the connecting message and is also shown as the artist line whenever no artist is
    // known.
    val statusText = remember(app.packageName) { mutableStateOf("Connecting...") }

    // These hold metadata delivered by the controller callback and take precedence over the bridge
    // snapshot when they are non-blank or non-null.
    val localTitle = remember(app.packageName) { mutableStateOf("") }
    val localArtist = remember(app.packageName) { mutableStateOf("") }
    val localArt = remember(app.packageName) { mutableStateOf<Bitmap?>(null) }
    val localPlaying = remember(app.packageName) { mutableStateOf(false) }

    // Live transport state from the controller callbacks.
    val durMs = remember(app.packageName) { mutableStateOf(0L) }
    // Written only by the ticking effect below, which extrapolates it from pState, so it is a
    // plain delegated var.
    var posMs by remember(app.packageName) { mutableStateOf(0L) }
    val pState = remember(app.packageName) { mutableStateOf<PlaybackStateCompat?>(null) }

    // Browse path (mediaId to label) and the rows of the current folder.
    val pathStack = remember(app.packageName) { mutableStateListOf<Pair<String, String>>() }
    // Rows of the folder currently shown; the connection callback, folder actions and back action
    // all receive this list and replace its contents.
    val items = remember(app.packageName) { mutableStateListOf<BrowseNode>() }

    // Song search via keyboard or voice.
    val showKb = remember { mutableStateOf(false) }
    val searchQuery = remember { mutableStateOf("") }
    val voiceStatusState = remember { mutableStateOf<String?>(null) }
    // The delegate is for reading and writing here, while the state object itself goes to
    // VoiceSearchAction and the content so they can update the status.
    var voiceStatus by voiceStatusState

    // Runs again for each new package; the DisposableEffectResult built by
    // NativeMediaAppTileDisposable receives the refs and states created here so it can tear them
    // down.
    DisposableEffect(app.packageName) {
        // The bridge is started before any lookup so that the session fallbacks used by the
        // transport actions have something to query.
        MediaSessionBridge.ensureStarted(ctx)
        // Null means the package exports no browser service, which sends the tile into the
        // fallback branch below.
        val comp = MediaBrowserHub.findBrowserComponent(ctx, app.packageName)
        // Plain mutable holders shared between the callbacks and the disposer; writing to them
        // does not trigger recomposition, unlike the Compose states.
        val bRef = Ref.ObjectRef<MediaBrowserCompat?>()
        val cRef = Ref.ObjectRef<MediaControllerCompat?>()
        // A single controller-callback instance goes to both the connection callback and the
        // disposer, so both refer to the same object.
        val mcCb = MediaControllerCallback(cRef, localTitle, localArtist, localArt, durMs, pState, localPlaying)
        if (comp != null) {
            // The browser is built with the application context, and an empty Bundle is passed as
            // its root hints.
            val b = MediaBrowserCompat(ctx.applicationContext, comp,
                MediaConnectionCallback(bRef, connected, statusText, ctx, mcCb, cRef, ctrl, localTitle, localArtist,
                    localArt, durMs, pState, localPlaying, pathStack, app, mb, items), Bundle())
            // bRef must be set before connect(), because onConnected reads it and returns
            // early while it is still null.
            bRef.element = b
            // Publishing the browser as state lets the folder, back and play actions reach it
            // after connection.
            mb.value = b
            // If connect() throws, ctrl stays null, so playPause falls through to the bridge or
            // wakeAndPlay, which matches the prompt shown here.
            runCatching { b.connect() }.onFailure { statusText.value = "Tap play to start ${app.label}" }
        } else {
            // No browser service: transport falls back to the media session or media buttons.
            statusText.value = "Tap play to start ${app.label}"
        }
        NativeMediaAppTileDisposable(this, cRef, mcCb, bRef, ctrl, mb)
    }

    // Provide concrete search feedback in-tile, then release transient voice
    // copy without erasing active listening/transcript state.
    LaunchedEffect(voiceStatus) {
        // A null status means no voice message is showing, so there is nothing to expire.
        val v = voiceStatus ?: return@LaunchedEffect
        // In-progress statuses stay on screen until the search flow replaces them with a result or
        // an error.
        if (v.startsWith("Listening") || v.startsWith("Hearing") || v.startsWith("Processing")) return@LaunchedEffect
        // Because the effect is keyed on voiceStatus, a new status cancels this wait and starts a
        // fresh one.
        kotlinx.coroutines.delay(3500)
        // The status is cleared only if it is still the same message, so a newer one set during
        // the delay survives.
        if (voiceStatus == v) voiceStatus = null
    }

    // Session info is used only when it belongs to this app.
    val np = amniNowPlaying?.takeIf { it.pkg.equals(app.packageName, ignoreCase = true) }
    // Title precedence is controller metadata, then the bridge, then the app label; the artist
    // falls back to statusText, so "Connecting..." appears under the title until metadata arrives.
    val title = localTitle.value.ifBlank { np?.title ?: "" }
        .ifBlank { app.label }
    val artist = localArtist.value.ifBlank { np?.artist ?: "" }
        .ifBlank { statusText.value }
    val art = localArt.value ?: np?.art
    // Playing if either source says so, which also decides the icon and whether the button pauses
    // or plays.
    val playing = (localPlaying.value || np?.playing == true)

    // Interpolate the playback position once a second so the progress bar advances.
    LaunchedEffect(pState.value, playing) {
        while (true) {
            val s = pState.value
            // While playing, elapsed time since the last update is scaled by speed: a position of
            // 60000 updated 2000 ms ago at speed 1.0 gives 62000, shown as "1:02". Any other state
            // shows the reported position unchanged.
            posMs = if (s != null) {
                val base = s.position
                // A zero update time would make the elapsed time the whole realtime clock, so no
                // advance is added then.
                val adv = if (s.state == PlaybackStateCompat.STATE_PLAYING && s.lastPositionUpdateTime > 0)
                    ((SystemClock.elapsedRealtime() - s.lastPositionUpdateTime) * s.playbackSpeed).toLong()
                else 0L
                base + adv
            } else 0L
            kotlinx.coroutines.delay(1000L)
        }
    }

    // A false result from the bridge means it did not handle the skip, so a targeted PREVIOUS
    // media key is sent instead; the trailing Unit gives the lambda a () -> Unit type.
    val prev = {
        val tc = ctrl.value?.transportControls
        if (tc != null) tc.skipToPrevious()
        else if (!MediaSessionBridge.prev(app.packageName))
            MediaBrowserHub.sendTargetedMediaButton(ctx, app.packageName, KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        Unit
    }
    // Same chain as prev, ending in a targeted NEXT media key.
    val next = {
        val tc = ctrl.value?.transportControls
        if (tc != null) tc.skipToNext()
        else if (!MediaSessionBridge.next(app.packageName))
            MediaBrowserHub.sendTargetedMediaButton(ctx, app.packageName, KeyEvent.KEYCODE_MEDIA_NEXT)
        Unit
    }
    // Toggles using the merged playing flag; the last fallback is wakeAndPlay, which only ever
    // starts playback and never pauses it.
    val playPause = {
        val tc = ctrl.value?.transportControls
        if (tc != null) { if (playing) tc.pause() else tc.play() }
        else if (!MediaSessionBridge.playPausePackage(app.packageName))
            MediaBrowserHub.wakeAndPlay(ctx, app.packageName)
        Unit
    }
    // Art with title/artist, an optional progress bar and the transport controls.
    val nowPlaying: @Composable (Modifier, Dp, Boolean) -> Unit = { m, artSize, centered ->
        Column(m, verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = if (centered) Alignment.CenterHorizontally else Alignment.Start) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Falls back to a music-note icon at 45% of the art size when neither source has
                // artwork.
                Box(Modifier.size(artSize).clip(RoundedCornerShape(14.dp)).background(a.accDim),
                    contentAlignment = Alignment.Center) {
                    if (art != null) Image(art.asImageBitmap(), null,
                        Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    else Icon(Icons.Rounded.MusicNote, null, Modifier.size(artSize * .45f), tint = a.acc)
                }
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(title, color = a.ink, fontSize = 19.sp, fontWeight = FontWeight.Bold,
                        lineHeight = 23.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    if (artist.isNotBlank()) Text(artist, color = a.soft, fontSize = 15.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            // Progress bar + timestamps — only when duration known.
            if (durMs.value > 0) {
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Box(Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp))
                        .background(a.panel2), contentAlignment = Alignment.TopStart) {
                        // Fill fraction is position over duration, clamped: 90000 of 180000 fills
                        // half, and a position past the end stays full.
                        Box(Modifier.fillMaxWidth((posMs.toFloat() / durMs.value.toFloat()).coerceIn(0f, 1f))
                            .height(4.dp).background(a.acc))
                    }
                    Row(Modifier.fillMaxWidth().padding(top = 3.dp), horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top) {
                        Text(fmtMs(posMs), color = a.soft, fontSize = 12.sp)
                        Spacer(Modifier.weight(1f))
                        Text(fmtMs(durMs.value), color = a.soft, fontSize = 12.sp)
                    }
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(21.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically) {
                CarIconButton(Icons.Rounded.SkipPrevious, "Previous", 57.dp, 31.dp, onClick = NowPlayingPrevAction(prev))
                CarIconButton(if (playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                    if (playing) "Pause" else "Play", 77.dp, 43.dp,
                    primary = true, onClick = NowPlayingPlayPauseAction(playPause))
                CarIconButton(Icons.Rounded.SkipNext, "Next", 57.dp, 31.dp, onClick = NowPlayingNextAction(next))
            }
        }
    }

    // The browsable library (folder tree) of the current folder.
    val library: @Composable (Modifier) -> Unit = { m ->
        Column(m.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Reading the snapshot list here recomposes the library whenever the callbacks replace
            // its contents.
            items.forEach { n ->
                val asFolder = (n.browsable && (!n.playable))
                Row(Modifier.fillMaxWidth().height(57.dp).clip(RoundedCornerShape(12.dp))
                    .background(a.panel2.copy(alpha = .7f))
                    .clickable(onClick = FolderOrPlayAction(asFolder, n, ctx, app, pathStack, mb, items, ctrl))
                    .padding(horizontal = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(41.dp).clip(RoundedCornerShape(8.dp)).background(a.panel),
                        contentAlignment = Alignment.Center) {
                        if (n.art != null) Image(n.art.asImageBitmap(), null,
                            Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                        else Icon(if (asFolder) Icons.Rounded.LibraryMusic else Icons.Rounded.PlayArrow,
                            null, Modifier.size(21.dp), tint = a.acc)
                    }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start) {
                        Text(n.title, color = a.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                        if (n.subtitle.isNotBlank()) Text(n.subtitle, color = a.soft, fontSize = 12.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    if (asFolder) Icon(Icons.Rounded.ChevronRight, null,
                        Modifier.size(23.dp), tint = a.soft)
                }
            }
        }
    }

    GlassCard(modifier) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {
            // Folder/root title; Back ONLY when a sub-folder is open (real browse).
            val headline = if (pathStack.size > 1) pathStack.last().second else app.label
            // Title tap changes the app; search opens the song keyboard and the mic starts a voice song
            // search.
            CarTileHeader(
                title = headline,
                onBack = if (pathStack.size > 1) PathStackPop(pathStack, mb, items) else null,
                onTitle = onChangeApp,
                kbOn = showKb.value,
                onKb = ToggleKeyboardAction(showKb),
                kbIcon = Icons.Rounded.Search,
                voiceOn = voiceStatus != null,
                onVoice = VoiceSearchAction(ctx, voiceStatusState, searchQuery, app, ctrl, showKb),
                isExpanded = isExpanded,
                onToggleExpand = onToggleExpand,
                onClose = onCloseToControls,
            )

            // Body: the now-playing transport plus the library, with the song
            // search keyboard laid over it when requested.
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()
                .padding(horizontal = 11.dp)
                .padding(bottom = 11.dp)) {
                // The constraints scope lets the content choose a layout from the available size;
                // it receives both lambdas and the search state.
                NativeMediaAppTileContent(app, ctx, ctrl, searchQuery, voiceStatusState, showKb, items, nowPlaying, library)
            }
        }
    }
}
