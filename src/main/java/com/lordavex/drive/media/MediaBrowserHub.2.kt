package com.lordavex.drive.media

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
import com.lordavex.drive.launcher.AppEntry
import com.lordavex.drive.ui.CarIconButton
import com.lordavex.drive.ui.CarTileHeader
import com.lordavex.drive.ui.GlassCard
import com.lordavex.drive.ui.localAmni
import com.lordavex.drive.voice.VoiceSearch

/**
 * Negative input shows as 0:00. Minutes are not wrapped into hours: 125000 ms gives "2:05" and
 * 3700000 ms gives "61:40".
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
    val a = localAmni.current
    val ctx = LocalContext.current
    val amniNowPlaying by MediaSessionBridge.nowPlaying.collectAsState()
    // Keying on the package name resets browser and display state when the tile switches apps. The
    // search state below is not keyed, so it survives the switch.
    var mb by remember(app.packageName) { mutableStateOf<MediaBrowserCompat?>(null) }
    var ctrl by remember(app.packageName) { mutableStateOf<MediaControllerCompat?>(null) }
    var connected by remember(app.packageName) { mutableStateOf(false) }
    var statusText by remember(app.packageName) { mutableStateOf("Connecting...") }

    var localTitle by remember(app.packageName) { mutableStateOf("") }
    var localArtist by remember(app.packageName) { mutableStateOf("") }
    var localArt by remember(app.packageName) { mutableStateOf<Bitmap?>(null) }
    var localPlaying by remember(app.packageName) { mutableStateOf(false) }

    // Live transport state from the controller callbacks.
    var durMs by remember(app.packageName) { mutableStateOf(0L) }
    var posMs by remember(app.packageName) { mutableStateOf(0L) }
    var pState by remember(app.packageName) { mutableStateOf<PlaybackStateCompat?>(null) }

    // Browse path (mediaId to label) and the rows of the current folder.
    val pathStack = remember(app.packageName) { mutableStateListOf<Pair<String, String>>() }
    val items = remember(app.packageName) { mutableStateListOf<BrowseNode>() }

    // Song search via keyboard or voice.
    var showKb by remember { mutableStateOf(false) }
    var searchQuery by remember { mutableStateOf("") }
    var voiceStatus by remember { mutableStateOf<String?>(null) }

    // Does nothing until the browser is connected. push is false when revisiting a folder already
    // on the stack.
    fun loadFolder(parentId: String, label: String, push: Boolean) {
        val b = mb ?: return
        if (!b.isConnected) return
        if (push) pathStack.add(parentId to label)
        // Dropping any earlier subscription to the same id keeps a reopened folder from delivering
        // its children twice. A failure here does not stop the new subscription.
        runCatching { b.unsubscribe(parentId) }
        b.subscribe(parentId, object : MediaBrowserCompat.SubscriptionCallback() {
            override fun onChildrenLoaded(pid: String, children: MutableList<MediaBrowserCompat.MediaItem>) {
                // Rows are replaced only when children arrive, so the previous folder stays
                // visible until then. At most 57 children are shown.
                items.clear()
                for (c in children.take(57)) {
                    val d = c.description
                    // An item with no id in either place gets an empty id.
                    val mediaId = (c.mediaId ?: d.mediaId ?: "")
                    items.add(BrowseNode(
                        mediaId,
                        d.title?.toString()?.ifBlank { "Untitled" } ?: "Untitled",
                        d.subtitle?.toString() ?: "",
                        c.isBrowsable, c.isPlayable,
                        d.iconBitmap))
                }
            }
        })
    }

    fun syncFromController(c: MediaControllerCompat?) {
        // When metadata is null, the previous title, artist, art and duration are kept.
        c?.metadata?.let { md ->
            localTitle = md.getString(MediaMetadataCompat.METADATA_KEY_TITLE) ?: ""
            localArtist = md.getString(MediaMetadataCompat.METADATA_KEY_ARTIST)
                ?: md.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST) ?: ""
            localArt = md.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART)
                ?: md.getBitmap(MediaMetadataCompat.METADATA_KEY_ART)
                ?: md.getBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON)
            // A missing duration reads as 0, which hides the progress bar.
            durMs = md.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)
        }
        pState = c?.playbackState
        // A null state also sets localPlaying false. Buffering counts as playing, so the button
        // shows Pause while loading.
        pState?.state.let { s ->
            localPlaying = (s == PlaybackStateCompat.STATE_PLAYING ||
                s == PlaybackStateCompat.STATE_BUFFERING)
        }
    }

    // Blank input does nothing. The order is the connected controller, then the shared session
    // bridge, then waking the app with the query.
    fun runSongSearch(query: String) {
        val q = query.trim()
        if (q.isEmpty()) return
        val c = ctrl
        if (c != null) runCatching { c.transportControls.playFromSearch(q, Bundle()) }
        else if (!MediaSessionBridge.playSearch(app.packageName, q))
            MediaBrowserHub.wakeAndPlay(ctx, app.packageName, q)
    }

    fun startVoiceSongSearch() {
        VoiceSearch.listen(ctx, { voiceStatus = it }) { q ->
            if (!q.isNullOrBlank()) {
                searchQuery = q
                runSongSearch(q)
                voiceStatus = "Playing \"$q\""
                showKb = false
            }
        }
    }

    DisposableEffect(app.packageName) {
        MediaSessionBridge.ensureStarted(ctx)
        val comp = MediaBrowserHub.findBrowserComponent(ctx, app.packageName)
        var localBrowser: MediaBrowserCompat? = null
        var lastMediaController: MediaControllerCompat? = null
        val mcCb = object : MediaControllerCompat.Callback() {
            // Both callbacks re-read the whole controller rather than the passed value, so title
            // and state stay consistent.
            override fun onMetadataChanged(metadata: MediaMetadataCompat?) { syncFromController(lastMediaController) }
            override fun onPlaybackStateChanged(state: PlaybackStateCompat?) { syncFromController(lastMediaController) }
            override fun onSessionDestroyed() {
                lastMediaController = null
                pState = null
                localPlaying = false
            }
        }
        if (comp != null) {
            val b = MediaBrowserCompat(ctx.applicationContext, comp,
                object : MediaBrowserCompat.ConnectionCallback() {
                    override fun onConnected() {
                        val browser = localBrowser ?: return
                        connected = true
                        statusText = ""
                        try {
                            MediaControllerCompat(ctx, browser.sessionToken).also {
                                it.registerCallback(mcCb)
                                ctrl = it
                                lastMediaController = it
                            }
                            syncFromController(lastMediaController)
                        } catch (_: Exception) {}
                        // The root is pushed, so pathStack[0] is always the root. Back appears
                        // only once a sub-folder makes the size exceed 1. This runs even when
                        // creating the controller failed.
                        loadFolder(browser.root, app.label, true)
                    }
                    override fun onConnectionSuspended() { connected = false }
                    override fun onConnectionFailed() {
                        connected = false
                        statusText = "Tap play to start ${app.label}"
                    }
                }, Bundle())
            // localBrowser must be set before connect(), because onConnected reads it and returns
            // early while it is still null.
            localBrowser = b
            mb = b
            runCatching { b.connect() }.onFailure { statusText = "Tap play to start ${app.label}" }
        } else {
            // No browser service: transport falls back to the media session or media buttons.
            statusText = "Tap play to start ${app.label}"
        }
        // Runs when the package changes or the tile leaves composition. Callbacks are detached
        // before the browser disconnects, and ctrl and mb are cleared so no transport call reaches
        // a stale session.
        onDispose {
            try { lastMediaController?.unregisterCallback(mcCb) } catch (_: Exception) {}
            try { localBrowser?.disconnect() } catch (_: Exception) {}
            ctrl = null
            mb = null
        }
    }

    // Provide concrete search feedback in-tile, then release transient voice
    // copy without erasing active listening/transcript state.
    LaunchedEffect(voiceStatus) {
        val v = voiceStatus ?: return@LaunchedEffect
        // In-progress statuses stay until replaced. Any other text clears after 3.5 s, unless a
        // newer status arrived meanwhile; a change also relaunches this effect and cancels the old
        // delay.
        if (v.startsWith("Listening") || v.startsWith("Hearing") || v.startsWith("Processing")) return@LaunchedEffect
        kotlinx.coroutines.delay(3500)
        if (voiceStatus == v) voiceStatus = null
    }

    // Session info is used only when it belongs to this app.
    val np = amniNowPlaying?.takeIf { it.pkg.equals(app.packageName, ignoreCase = true) }
    // Precedence: controller metadata, then this app's bridge session, then the app label.
    val title = localTitle.ifBlank { np?.title ?: "" }
        .ifBlank { app.label }
    // The artist slot falls back to statusText, which is how connection messages reach the user.
    val artist = localArtist.ifBlank { np?.artist ?: "" }
        .ifBlank { statusText }
    val art = localArt ?: np?.art
    // True if either source reports playing.
    val playing = (localPlaying || np?.playing == true)

    // Interpolate the playback position once a second so the progress bar advances.
    LaunchedEffect(pState, playing) {
        while (true) {
            val s = pState
            posMs = if (s != null) {
                val base = s.position
                val adv = if (s.state == PlaybackStateCompat.STATE_PLAYING && s.lastPositionUpdateTime > 0)
                    ((SystemClock.elapsedRealtime() - s.lastPositionUpdateTime) * s.playbackSpeed).toLong()
                else 0L
                base + adv
            } else 0L
            kotlinx.coroutines.delay(1000L)
        }
    }

    // The same fallback chain is used for every button: browser controller, then the bridge
    // session for this package, then a media key event sent to the package. The trailing Unit
    // keeps the lambda typed as () -> Unit.
    val prev = {
        val tc = ctrl?.transportControls
        if (tc != null) tc.skipToPrevious()
        else if (!MediaSessionBridge.prev(app.packageName))
            MediaBrowserHub.sendTargetedMediaButton(ctx, app.packageName, KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        Unit
    }
    val next = {
        val tc = ctrl?.transportControls
        if (tc != null) tc.skipToNext()
        else if (!MediaSessionBridge.next(app.packageName))
            MediaBrowserHub.sendTargetedMediaButton(ctx, app.packageName, KeyEvent.KEYCODE_MEDIA_NEXT)
        Unit
    }
    val playPause = {
        val tc = ctrl?.transportControls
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
            if (durMs > 0) {
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Box(Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp))
                        .background(a.panel2), contentAlignment = Alignment.TopStart) {
                        // The fraction is clamped to 0..1. For example, an interpolated 90000 ms
                        // against 60000 ms fills the bar rather than overflowing it.
                        Box(Modifier.fillMaxWidth((posMs.toFloat() / durMs.toFloat()).coerceIn(0f, 1f))
                            .height(4.dp).background(a.acc))
                    }
                    Row(Modifier.fillMaxWidth().padding(top = 3.dp), horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top) {
                        Text(fmtMs(posMs), color = a.soft, fontSize = 12.sp)
                        Spacer(Modifier.weight(1f))
                        Text(fmtMs(durMs), color = a.soft, fontSize = 12.sp)
                    }
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(21.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically) {
                CarIconButton(Icons.Rounded.SkipPrevious, "Previous", 57.dp, 31.dp, onClick = { prev() })
                CarIconButton(if (playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                    if (playing) "Pause" else "Play", 77.dp, 43.dp,
                    primary = true, onClick = { playPause() })
                CarIconButton(Icons.Rounded.SkipNext, "Next", 57.dp, 31.dp, onClick = { next() })
            }
        }
    }

    // The browsable library (folder tree) of the current folder.
    val library: @Composable (Modifier) -> Unit = { m ->
        Column(m.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(4.dp)) {
            items.forEach { n ->
                val asFolder = (n.browsable && (!n.playable))
                Row(Modifier.fillMaxWidth().height(57.dp).clip(RoundedCornerShape(12.dp))
                    .background(a.panel2.copy(alpha = .7f))
                    .clickable {
                        if (asFolder) loadFolder(n.id, n.title, true)
                        else {
                            val c = ctrl
                            // Without a controller there is no media id channel, so the row title
                            // is used as a search query.
                            if (c != null) c.transportControls.playFromMediaId(n.id, null)
                            else runSongSearch(n.title)
                        }
                    }.padding(horizontal = 10.dp),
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
            // Title tap changes the app; search starts a voice song search.
            CarTileHeader(
                title = headline,
                onBack = if (pathStack.size > 1) {
                    {
                        // Pop first, then reload the new top without pushing, so going back never
                        // grows the stack.
                        pathStack.removeAt(pathStack.size - 1)
                        val parent = pathStack.last()
                        loadFolder(parent.first, parent.second, false)
                    }
                } else null,
                onTitleClick = onChangeApp,
                keyboardVisible = showKb,
                onKeyboardDismiss = { showKb = false },
                searchAction = Icons.Rounded.Search,
                searchActive = voiceStatus != null,
                onSearch = { startVoiceSongSearch() },
                expanded = isExpanded,
                onToggleExpand = onToggleExpand,
                onClose = onCloseToControls,
            )

            // Body: the now-playing transport plus the library, with the song
            // search keyboard laid over it when requested.
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()
                .padding(horizontal = 11.dp)
                .padding(bottom = 11.dp)) {
                // Short tiles under 240 dp tall shrink the art to keep the transport visible.
                val artSize = if (maxHeight < 240.dp) 38.dp else 64.dp
                // With no rows, the library is left out, so it never takes weight from the
                // now-playing area.
                if (items.isEmpty()) {
                    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
                        nowPlaying(Modifier.fillMaxWidth(), artSize, false)
                    }
                } else {
                    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(9.dp)) {
                        nowPlaying(Modifier.fillMaxWidth(), artSize, false)
                        library(Modifier.fillMaxWidth().weight(1f))
                    }
                }
                // The sheet matches the body size, so it lays over both the transport and the
                // library. Dismissing also clears any voice status.
                MapKeyboardSheetHost(
                    request = showKb,
                    title = "Search songs",
                    value = searchQuery,
                    placeholder = "Search songs",
                    onValueChange = { searchQuery = it },
                    onSubmit = {
                        runSongSearch(searchQuery)
                        showKb = false
                    },
                    onDismiss = {
                        voiceStatus = null
                        showKb = false
                    },
                    modifier = Modifier.matchParentSize(),
                )
            }
        }
    }
}
