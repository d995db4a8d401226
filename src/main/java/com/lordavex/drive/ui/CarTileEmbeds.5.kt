package com.lordavex.drive.ui

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.lordavex.drive.launcher.AppEntry
import com.lordavex.drive.launcher.CarApps
import com.lordavex.drive.launcher.CarEmbed
import com.lordavex.drive.launcher.CarMirror
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

// Embedded app tile: the header, the voice status line, the mirror touch prompt,
// the launch prompt and the on-screen keyboard, driven by the launcher state.
@Composable
fun EmbeddedAppMediaTile(
    app: AppEntry,
    modifier: Modifier,
    isExpanded: Boolean = false,
    onToggleExpand: (() -> Unit)? = null,
    allowMirror: Boolean = false,
    onChangeApp: () -> Unit,
    onCloseToControls: () -> Unit
) {
    val amni = LocalAmni.current
    val ctx      = LocalContext.current
    val density  = LocalDensity.current
    // Density-based DPI clamped to 160..240: density 1.0 gives 160, 2.0 gives 320, capped to 240.
    val fallbackDpi = (160f * density.density).roundToInt().coerceIn(160, 240)
    val ready by CarApps.ready.collectAsState()
    val live  by CarMirror.live.collectAsState()
    // Keyed by package, so switching apps resets the opt-in to allowMirror.
    var optInMirror  by remember(app.packageName) { mutableStateOf(allowMirror) }

    // Not keyed by package: the current texture carries over when the app changes.
    val surfaceInfo = remember { mutableStateOf<Triple<Surface, Int, Int>?>(null) }
    val showKb      = remember { mutableStateOf(false) }
    val typedPreview = remember { mutableStateOf("") }
    var voiceStatus  by remember { mutableStateOf<String?>(null) }

    // Transient status lines clear themselves; live listening states stay.
    LaunchedEffect(voiceStatus) {
        // Listening, hearing, processing and quoted-transcript lines stay until replaced; any
        // other status clears after 3.5 s.
        voiceStatus?.let { status ->
            if (!status.startsWith("Listening") && !status.startsWith("Hearing") &&
                !status.startsWith("Processing") && !status.startsWith("\u201c")) {
                delay(3500)
                // Clears only if the status is still the one this timer was started for.
                if (voiceStatus == status) voiceStatus = null
            }
        }
    }

    LaunchedEffect(app.packageName) { CarApps.probe() }

    // Reruns when the app, readiness, surface or mirror opt-in changes, so a new or resized
    // texture is handed over again.
    LaunchedEffect(app.packageName, ready, surfaceInfo.value, optInMirror) {
        val (surf, w, h) = surfaceInfo.value ?: Triple(null, 0, 0)
        // Tile DPI scales with the shorter side: 600x400 gives 400*0.34=136, raised to 185;
        // 1000x700 gives 238. Before a surface exists, the screen-based fallback is used.
        val tileDpi = if (surf != null) (minOf(w, h) * 0.34f).roundToInt().coerceIn(185, 260) else fallbackDpi
        // The embedded path wins whenever ready; mirroring is only tried after an opt-in.
        if (ready) {
            // The surface is passed before open; with no texture yet, open still runs and the
            // effect repeats once one arrives.
            if (surf != null) CarApps.surface(ctx, "media", surf, w, h, tileDpi)
            CarApps.open(ctx, "media", app.packageName)
        } else if (optInMirror) {
            if (surf != null) CarMirror.surface(surf, w, h)
            CarMirror.open(ctx, app.packageName)
        }
    }

    val setKeyboard = remember(ready) {
        { if (ready) CarEmbed.setTileKeyboardBlocking(showKb.value) }
    }
    // Runs after every successful recomposition, pushing the current keyboard flag; it is a no-op
    // while not ready.
    SideEffect { setKeyboard() }

    DisposableEffect(app.packageName) {
        onDispose {
            // Releases keyboard blocking when the tile leaves or the app changes, so it is never
            // left on.
            CarEmbed.setTileKeyboardBlocking(false)
        }
    }

    GlassCard(modifier) {
        Column(Modifier.fillMaxSize()) {
            CarTileHeader(
                title = app.label,
                onRefresh = {
                    if (ready) {
                        CarApps.probe()
                    } else {
                        // Without the embedded path, refresh means opting into mirroring, which
                        // reruns the open effect.
                        optInMirror = true
                    }
                },
                onChangeApp = onChangeApp,
                keyboardLit = if (ready) showKb.value else null,
                onKeyboard = { showKb.value = !showKb.value },
                aiActive = if (ready) voiceStatus != null else null,
                onAi = {
                    voiceStatus = null
                    if (showKb.value) showKb.value = false
                    AmniCar.showHome()
                    (ctx as? android.app.Activity)?.window?.decorView?.post {
                        // Unlike the keyboard mic, this records the surface and drafts for the
                        // provider before listening.
                        PrefsStore.markCarLlmSurface("media-tile-ai")
                        ConfirmBus.draft(CarControl.Target.PROVIDER)
                        CarChat.open(ctx)
                        CarChat.listen(ctx)
                    }
                },
                isExpanded = isExpanded,
                onToggleExpand = onToggleExpand,
                onClose = onCloseToControls
            )

            voiceStatus?.let {
                if (!showKb.value) Box(
                    Modifier.fillMaxWidth().background(amni.accDim).padding(horizontal = 8.dp, vertical = 4.dp)
                ) {
                    Text("\uD83C\uDFA4 $it", color = amni.acc, fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }

            Box(
                Modifier
                    .weight(1f).fillMaxWidth().background(Color.Black)
                    .onGloballyPositioned { coords ->
                        if (!ready && optInMirror) {
                            val pos = coords.positionInWindow()
                            CarControl.remoteCoords(
                                pos.x.roundToInt(), pos.y.roundToInt(),
                                coords.size.width, coords.size.height
                            )
                        }
                    }
            ) {
                AndroidView(
                    factory = {
                        TextureView(it).apply {
                            surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                                override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
                                    // Each callback wraps the texture in a new Surface; replacing
                                    // the triple reruns the open effect.
                                    surfaceInfo.value = Triple(Surface(st), w, h)
                                }
                                override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {
                                    surfaceInfo.value = Triple(Surface(st), w, h)
                                }
                                override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                                    // Returning true lets TextureView release the texture; the
                                    // null triple makes the effect run without a surface.
                                    surfaceInfo.value = null; return true
                                }
                                override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
                            }
                        }
                    },
                    modifier = Modifier.fillMaxSize()
                )

                // Read once per change of live, not on every recomposition.
                val touchOpen = remember(live) { CarMirror.touchReady() }
                // Shown only while mirroring is live but touch input is not yet enabled.
                if (!ready && live && !touchOpen) Box(
                    Modifier.align(Alignment.BottomCenter).padding(horizontal = 7.dp, vertical = 7.dp)
                        .clip(RoundedCornerShape(99.dp)).background(amni.acc)
                        .clickable { CarMirror.openTouchSetup(ctx) }
                        .padding(horizontal = 17.dp, vertical = 7.dp)
                ) { Text("Turn on touch: on your phone, allow Amni-Drive in Accessibility",
                    color = amni.onAcc, fontSize = 13.sp, fontWeight = FontWeight.Bold) }

                // Hidden once embedded; otherwise shown until the mirror goes live.
                val showPlaceholder = if (ready) false else {
                    !live
                }
                if (showPlaceholder) Column(
                    Modifier.fillMaxSize().background(amni.bg.copy(alpha = 0.94f)).padding(17.dp),
                    verticalArrangement = Arrangement.spacedBy(11.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("Opening ${app.label}",
                        color = amni.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center)
                    Text("On your phone, tap Start to show it here.",
                        color = amni.soft, fontSize = 14.sp, textAlign = TextAlign.Center)
                    Box(
                        Modifier.clip(RoundedCornerShape(99.dp))
                            .background(amni.acc).clickable {
                                // The first tap opts in and lets the effect open; later taps
                                // reopen directly.
                                if (optInMirror) {
                                    CarMirror.open(ctx, app.packageName)
                                } else {
                                    optInMirror = true
                                }
                            }
                            .padding(horizontal = 21.dp, vertical = 11.dp)
                    ) { Text("Try again", color = amni.onAcc, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
                }

                if (showKb.value && ready) {
                    // Remembered so the keyboard gets the same callbacks on each recomposition
                    // while it stays shown.
                    val dismissKb = remember { { showKb.value = false } }
                    val onTypedPreviewChange = remember { { value: String -> typedPreview.value = value } }
                    val onClearTyped = remember { { typedPreview.value = "" } }
                    val onSubmitTyped = remember {
                        {
                            val text = typedPreview.value
                            // Empty input is not sent, but the keyboard still closes.
                            if (text.isNotEmpty()) CarControl.drafted(text)
                            showKb.value = false
                        }
                    }
                    val onHideKeyboard = remember { { showKb.value = false } }
                    val onBackspaceTyped = remember {
                        {
                            // Backspace on empty text does nothing.
                            if (typedPreview.value.isNotEmpty()) {
                                typedPreview.value =
                                    typedPreview.value.dropLast(1)
                            }
                        }
                    }
                    // Same hand-off as the header AI button, without marking the surface or
                    // drafting.
                    val onKeyboardMic = {
                        voiceStatus = null
                        if (showKb.value) showKb.value = false
                        AmniCar.showHome()
                        (ctx as? android.app.Activity)?.window?.decorView?.post {
                            CarChat.open(ctx)
                            CarChat.listen(ctx)
                        }
                    }
                    // Full-tile box: a tap outside the keyboard dismisses it.
                    Box(
                        Modifier.fillMaxSize().clickable(onClick = dismissKb),
                        contentAlignment = Alignment.BottomCenter
                    ) {
                        CarTouchKeyboard(
                            typedText = typedPreview.value,
                            status = voiceStatus,
                            onTypedChange = onTypedPreviewChange,
                            onClear = onClearTyped,
                            onSubmit = onSubmitTyped,
                            onSearch = onKeyboardMic,
                            onHideKeyboard = onHideKeyboard,
                            onBackspace = onBackspaceTyped,
                            placeholder = "Tap search field in ${app.label}, then type\u2026"
                        )
                    }
                }
            }
        }
    }
}
