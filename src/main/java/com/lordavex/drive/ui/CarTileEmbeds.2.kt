package com.lordavex.drive.ui

import android.view.Surface
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordavex.drive.launcher.CarEmbed
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

@Composable
fun AmniMapEmbedTile(
    modifier: Modifier,
    compactOrb: Boolean = false,
    /** True when the tile is expanded. */
    isExpanded: Boolean = false,
    /** Car UI scale; drives the fallback map dpi. */
    carUiScale: Float = 1f,
    onToggleExpand: (() -> Unit)? = null,
    onOpenStudio: (() -> Unit)? = null,
    onSwitchBuiltIn: () -> Unit,
) {
    val c = LocalAmni.current
    val context = LocalContext.current
    // Fallback dpi follows the car UI scale (170 at 1x, clamped to 140..225).
    val baseDpi = (170f * carUiScale).roundToInt().coerceIn(140, 225)
    // Holds the surface with its width and height. It is null until AmniMapSurface reports one,
    // and null again when the surface goes away.
    val surfaceState = remember { mutableStateOf<Triple<Surface, Int, Int>?>(null) }
    // In-tile keyboard state: visibility, typed text and the voice status line.
    val showKbState = remember { mutableStateOf(false) }
    // Cleared after submit and on dismiss, so the next search starts empty.
    val typedState = remember { mutableStateOf("") }
    val voiceStatusState = remember { mutableStateOf<String?>(null) }
    // Keyboard and voice pulses from CarEmbed.
    val kbPulseFlow = CarEmbed.kbPulse
    val kbPulseState = kbPulseFlow.collectAsState()
    val voicePulseFlow = CarEmbed.voicePulse
    val voicePulseState = voicePulseFlow.collectAsState()

    // A keyboard pulse opens the in-tile keyboard (not in compact orb mode).
    LaunchedEffect(kbPulse(kbPulseState)) {
        // The keyed effect reruns whenever the pulse value changes. Requiring a value above zero
        // stops the starting value of zero from opening the keyboard on first composition.
        if (kbPulse(kbPulseState) > 0L && !compactOrb) setShowKb(showKbState, true)
    }
    // A voice pulse starts one voice capture for the map.
    LaunchedEffect(voicePulse(voicePulseState)) {
        // As with the keyboard pulse, a zero value never starts a capture, so voice only begins
        // after CarEmbed emits a pulse.
        if (voicePulse(voicePulseState) > 0L) {
            startMapVoice(context, voiceStatusState, typedState, showKbState)
        }
    }
    // Tell CarEmbed whether this tile's keyboard is open.
    SideEffect {
        // SideEffect runs after every successful recomposition, so CarEmbed always gets the
        // current keyboard flag. Compact orb mode never reports it.
        if (!compactOrb) CarEmbed.setTileKeyboardBlocking(showKb(showKbState))
    }
    // Voice status auto-clears after a few seconds so a stale line never lingers;
    // in-progress statuses stay.
    LaunchedEffect(voiceStatus(voiceStatusState)) {
        // Statuses starting with Listening, Hearing, Processing or an opening quote are kept until
        // replaced; every other status is cleared after 3.5 s.
        val s = voiceStatus(voiceStatusState) ?: return@LaunchedEffect
        if (s.startsWith("Listening") || s.startsWith("Hearing") ||
            s.startsWith("Processing") || s.startsWith("“")) return@LaunchedEffect
        delay(3500)
        // Clear only if the status is still the one this run waited on. A newer status restarts
        // this effect and cancels the delay, so this is a guard for an equal string.
        if (voiceStatus(voiceStatusState) == s) setVoiceStatus(voiceStatusState, null)
    }
    // Attach/refresh when the surface or resolution becomes available; the dpi
    // adapts to the surface size once it is known.
    LaunchedEffect(surfaceState.value, compactOrb, carUiScale) {
        val s = surfaceState.value
        // Until the surface is known, the dpi is baseDpi, for example scale 1.5 gives 255, clamped
        // to 225. After that, adaptiveDpi uses the surface width and height.
        val dpi = s?.let { adaptiveDpi(compactOrb, carUiScale, it.second, it.third) } ?: baseDpi
        // Attach runs on every key change, before the surface push, so a new surface, orb mode or
        // scale always follows an attach call.
        CarEmbed.attach(context, "com.amniscient.map")
        // Push the surface and its size with the chosen dpi.
        s?.let { CarEmbed.surface(it.first, it.second, it.third, dpi) }
    }
    // Tear down when this tile leaves the composition.
    DisposableEffect(Unit) {
        // Keyed on Unit, so detach runs once, when the tile leaves the composition, and not when
        // the surface or scale changes.
        onDispose { CarEmbed.detach() }
    }

    // The map surface; `mm` is the caller's framing modifier.
    val mapContent: @Composable (Modifier) -> Unit = { mm ->
        AmniMapSurface(
            modifier = mm.onGloballyPositioned { },
            embedMode = false,
            dpi = baseDpi,
            onSurfaceChanged = remember {
                { info: Triple<Surface, Int, Int>? -> surfaceState.value = info }
            },
        )
    }

    // Compact orb: just the surface, no chrome.
    if (compactOrb) {
        // The effects above are already set up, so orb mode still attaches and receives voice
        // pulses, but keyboard pulses are ignored.
        mapContent(modifier.fillMaxSize())
        return
    }

    GlassCard(modifier) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Header bar: title and action buttons.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(34.dp)
                    .background(c.panel)
                    .padding(horizontal = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                // Weight pushes the buttons to the right edge; a long title is cut with an
                // ellipsis.
                Text(
                    text = "🗺 AMNI-MAP",
                    color = c.acc,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // TYPE toggles the in-tile keyboard.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(7.dp))
                        .background(if (showKb(showKbState)) c.acc else c.panel2)
                        .border(1.dp, if (showKb(showKbState)) c.acc else c.hairline,
                            RoundedCornerShape(7.dp))
                        .clickable { setShowKb(showKbState, !showKb(showKbState)) }
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                ) {
                    Text(
                        text = "⌨ TYPE",
                        color = if (showKb(showKbState)) c.onAcc else c.ink,
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                    )
                }
                // Voice: start a voice capture for the map search.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(7.dp))
                        .background(if (voiceStatus(voiceStatusState) != null) c.acc else c.accDim)
                        .border(1.dp, c.acc.copy(alpha = 0.7f),
                            RoundedCornerShape(7.dp))
                        .clickable { startMapVoice(context, voiceStatusState, typedState, showKbState) }
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                ) {
                    // The button is highlighted while any voice status is shown.
                    Text(
                        text = "🎤",
                        fontSize = 12.sp,
                    )
                }
                // ⚙ 3D opens the studio.
                if (onOpenStudio != null) {
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(7.dp))
                            .background(c.accDim)
                            .border(1.dp, c.acc.copy(alpha = 0.7f),
                                RoundedCornerShape(7.dp))
                            .clickable(onClick = onOpenStudio)
                            .padding(horizontal = 7.dp, vertical = 4.dp),
                    ) {
                        Text(
                            text = "⚙ 3D",
                            color = c.acc,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace,
                        )
                    }
                }
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(7.dp))
                        .background(c.panel2)
                        .border(1.dp, c.hairline, RoundedCornerShape(7.dp))
                        .clickable(onClick = onSwitchBuiltIn)
                        .padding(horizontal = 7.dp, vertical = 4.dp),
                ) {
                    Text(
                        text = "BUILT-IN",
                        color = c.soft,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                    )
                }
                // The expand button is shown only with a callback; its label and colours follow
                // isExpanded.
                if (onToggleExpand != null) {
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(7.dp))
                            .background(if (isExpanded) c.acc else c.panel2)
                            .border(1.dp, if (isExpanded) c.acc else c.hairline,
                                RoundedCornerShape(7.dp))
                            .clickable(onClick = onToggleExpand)
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                    ) {
                        Text(
                            text = if (isExpanded) "⤡ EXIT" else "⤢",
                            color = if (isExpanded) c.onAcc else c.ink,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace,
                        )
                    }
                }
            }
            // Voice transcript / status line (only when not typing).
            if (voiceStatus(voiceStatusState) != null && !showKb(showKbState)) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(c.accDim)
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                ) {
                    Text(
                        text = "🎤 ${voiceStatus(voiceStatusState)}",
                        color = c.acc,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Weight gives the map all the height left under the header and the optional status
            // line.
            Box(modifier = Modifier
                .weight(1f)
                .fillMaxWidth()) {
                // The map surface.
                mapContent(Modifier.fillMaxSize())
                // Bound car keyboard; falls back to the touch keyboard when it isn't shown.
                val kbShown = BindDashKeyboard(
                    showKb(showKbState),
                    DashKeyboardSpec(
                        scopeKey = "amni_map_embed",
                        typed = typedPreview(typedState),
                        voice = voiceStatus(voiceStatusState),
                        placeholder = "Search place or address in Amni-Map…",
                        searchLabel = "FIND ↵",
                        showTitlePreview = true,
                        onInput = { typedState.value += it },
                        onBack = { typedState.value = typedState.value.dropLast(1) },
                        onClear = { typedState.value = "" },
                        onSubmit = {
                            CarEmbed.submitSearch(typedPreview(typedState))
                            typedState.value = ""
                            setShowKb(showKbState, false)
                        },
                        onDismiss = {
                            typedState.value = ""
                            setShowKb(showKbState, false)
                        },
                        onVoice = { startMapVoice(context, voiceStatusState, typedState, showKbState) },
                        onHide = { setShowKb(showKbState, false) },
                    ),
                )
                // The touch keyboard is the fallback: it shows only when the keyboard is wanted
                // and BindDashKeyboard reports it did not show. Tapping the area outside it closes
                // it but keeps the typed text.
                if (showKb(showKbState) && !kbShown) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .clickable { setShowKb(showKbState, false) },
                        contentAlignment = Alignment.BottomCenter,
                    ) {
                        // Arguments in order are text, voice status, input, backspace, submit,
                        // voice, hide. Unlike the positional hide, onHide also clears the text.
                        CarTouchKeyboard(
                            typedPreview(typedState),
                            voiceStatus(voiceStatusState),
                            { typedState.value += it },
                            { typedState.value = typedState.value.dropLast(1) },
                            {
                                // Read the typed text before clearing it; swapping these lines
                                // would submit an empty search.
                                CarEmbed.submitSearch(typedPreview(typedState))
                                typedState.value = ""
                                setShowKb(showKbState, false)
                            },
                            { startMapVoice(context, voiceStatusState, typedState, showKbState) },
                            { setShowKb(showKbState, false) },
                            placeholder = "Search place or address in Amni-Map…",
                            searchLabel = "FIND ↵",
                            onSearch = { typedState.value = "" },
                            onHide = {
                                typedState.value = ""
                                setShowKb(showKbState, false)
                            },
                            preview = true,
                        )
                    }
                }
            }
        }
    }
}
