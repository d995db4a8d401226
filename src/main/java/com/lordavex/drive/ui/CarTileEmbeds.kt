/*
 * Builds the dashboard's embedded car tiles in Compose: an on-screen touch keyboard, a map tile
 * that streams CarEmbed onto a TextureView surface, a tile that shows a phone media app through
 * CarApps or CarMirror, and a tile that hosts a web app in a WebView. Keyboard input takes one of
 * two routes. BindDashKeyboard hands a DashKeyboardSpec to a host supplied through
 * LocalDashKeyboard, and when there is no host, each tile draws CarTouchKeyboard over its content
 * using the same spec callbacks. For web tiles, text reaches the page through injected JavaScript
 * that tracks the last focused field, writes its value and submits it, with the app's search URL
 * as the fallback. Voice capture through VoiceSearch writes status text into the same state
 * holders, and that text clears itself after a delay unless it is an in-progress status.
 */
package com.lordavex.drive.ui

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.KeyEvent
import android.view.Surface
import android.view.TextureView
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.CloseFullscreen
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.Keyboard
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.OpenInFull
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.lordavex.drive.launcher.AppEntry
import com.lordavex.drive.launcher.CarApps
import com.lordavex.drive.launcher.CarEmbed
import com.lordavex.drive.launcher.CarMirror
import com.lordavex.drive.voice.VoiceSearch
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import org.json.JSONObject

// On-screen touch keyboard for the car tile: input preview, letter and symbol rows, and action keys.
@Composable
fun CarTouchKeyboard(
    preview: String,
    voiceStatus: String?,
    onText: (String) -> Unit,
    onBackspace: () -> Unit,
    onEnter: () -> Unit,
    onVoice: (() -> Unit)? = null,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "Type place, song, or search…",
    enterLabel: String = "SEARCH ↵",
    onClear: (() -> Unit)? = null,
    onAutoGo: (() -> Unit)? = null,
    isMapMode: Boolean = false,   // the extra bottom key types "," instead of ".com"
) {
    val p = LocalAmni.current
    // Both flags are remembered per keyboard instance. The 123 layer and a pending shift therefore
    // survive recomposition but start over when the keyboard leaves composition, for example when
    // a tile hides it. The state objects themselves are passed to the key handlers below.
    val symState = remember { mutableStateOf(false) }
    val shiftState = remember { mutableStateOf(false) }
    // These delegates read the same state objects the handlers receive, so any write a handler
    // makes to them recomposes this keyboard with the new layer or shift colour.
    val symMode by symState   // 123/ABC numeric-symbol layer
    val shiftOn by shiftState   // one-shot capitalize for the next letter
    // Shared with the horizontalScroll on the preview text row, so the effect below can move that
    // row.
    val previewScroll = rememberScrollState()

    // Keyed on the preview and the voice status, so each typed character or status change scrolls
    // the single-line preview to its end. The newest text and the caret bar stay in view even when
    // the query is wider than the field.
    LaunchedEffect(preview, voiceStatus) { previewScroll.scrollTo(previewScroll.maxValue) }

    // The symbol layer takes priority over shift, so the three rows come from one of three fixed
    // sets. The row lengths are 10/10/9 for symbols and 10/9/7 for letters. Every key in a row
    // gets weight 1, so shorter rows get wider keys.
    val letterRows = when {
        symMode -> listOf("1234567890", "@._-/:;?!,", "+=&%#()'\"")
        shiftOn -> listOf("QWERTYUIOP", "ASDFGHJKL", "ZXCVBNM")
        else    -> listOf("qwertyuiop", "asdfghjkl", "zxcvbnm")
    }

    // BoxWithConstraints exposes the width and height offered by the parent, which the sizing
    // tiers below use so that the keyboard fits short or narrow tiles.
    BoxWithConstraints(modifier.fillMaxWidth()) {
        // The first matching branch wins. A height from 1 to 205dp gives 22dp keys and up to 250dp
        // gives 26dp. A zero or unbounded height matches neither range and falls through to the
        // width tests. Example: 300dp high and 400dp wide gives 29dp; 500dp wide gives 33dp; 320dp
        // wide gives 26dp.
        val keyHeightLimit = when {
            maxHeight in 1.dp..205.dp -> 22.dp
            maxHeight in 1.dp..250.dp -> 26.dp
            maxWidth >= 360.dp        -> if (maxWidth < 430.dp) 29.dp else 33.dp
            else                      -> 26.dp
        }
        // The preview row height and the gap between rows follow the key tier. Keys of 22 or 26dp
        // get a 28dp preview row and 2dp gaps, and larger keys get 33dp and 3dp, so the whole
        // keyboard shrinks together.
        val actionHeight = if (keyHeightLimit <= 26.dp) 28.dp else 33.dp
        val rowGap = if (keyHeightLimit <= 26.dp) 2.dp else 3.dp
        // Below 430dp of width the keyboard goes compact. Labels shorten (✕ instead of CLEAR or
        // HIDE ✕), key and preview fonts get smaller, the side padding drops from 6 to 4dp, and
        // the Enter key narrows.
        val compact = maxWidth < 430.dp
        val keyText = if (compact) 12.sp else 14.sp

        // The panel is the keyboard's tap boundary. Its clickable with no indication absorbs taps
        // on gaps between keys, so the caller's full-size dismiss box behind it only receives taps
        // outside the panel.
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(p.panel.copy(0.98f))
                .border(1.dp, p.acc.copy(0.55f), RoundedCornerShape(12.dp))
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = CarTouchKeyboardNoop)   // consume taps so they never reach the tile beneath
                .padding(horizontal = if (compact) 4.dp else 6.dp,
                         vertical = if (maxHeight in 1.dp..250.dp) 3.dp else 5.dp),
            verticalArrangement = Arrangement.spacedBy(rowGap),
        ) {
            // ── Type-preview strip: what the user has typed, at a readable size
            Row(
                Modifier.fillMaxWidth().height(actionHeight),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The preview field takes all width left beside the hide button through
                // weight(1f). It holds the status icon, the scrolling text and the optional clear
                // button.
                Row(
                    Modifier
                        .weight(1f)
                        .height(actionHeight - 2.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(p.bg)
                        .border(1.dp, p.acc.copy(0.7f), RoundedCornerShape(8.dp))
                        .padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon switches from search to microphone whenever a non-blank voice
                    // status exists, even while typed text is shown.
                    Text(
                        if (!voiceStatus.isNullOrBlank()) "🎤" else "🔎",
                        fontSize = 12.5.sp,
                    )
                    // The text sits in its own weighted, horizontally scrolling row. Long input
                    // therefore scrolls instead of wrapping or pushing the clear button out, and
                    // softWrap=false keeps it on one line.
                    Row(
                        Modifier.weight(1f).horizontalScroll(previewScroll),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // With text present, the preview shows it in bold followed by a 2dp accent
                        // bar that acts as a caret. The bar is drawn only here, so an empty field
                        // shows no caret.
                        if (preview.isNotEmpty()) {
                            Text(preview, color = p.ink, fontSize = if (compact) 13.sp else 14.5.sp,
                                fontWeight = FontWeight.Bold, fontFamily = FontFamily.SansSerif,
                                softWrap = false, maxLines = 1)
                            // The caret is a fixed 16dp tall box placed right after the text
                            // inside the scroll row, so scrolling to maxValue brings it into view.
                            Box(Modifier.padding(start = 1.dp).width(2.dp).height(16.dp).background(p.acc))
                        } else {
                            // An empty preview shows the voice status when it is non-blank, in
                            // accent colour, and otherwise the caller's placeholder in the soft
                            // colour, both in a smaller monospace font.
                            Text(if (!voiceStatus.isNullOrBlank()) voiceStatus else placeholder,
                                color = if (!voiceStatus.isNullOrBlank()) p.acc else p.soft,
                                fontSize = if (compact) 10.5.sp else 11.5.sp,
                                fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace,
                                softWrap = false, maxLines = 1)
                        }
                    }
                    // The clear control appears only when there is text to clear and the caller
                    // supplied onClear. A keyboard without onClear relies on backspace alone.
                    if (preview.isNotEmpty() && onClear != null) {
                        Box(
                            Modifier.clip(RoundedCornerShape(6.dp)).background(p.panel2)
                                .clickable(onClick = CarTouchKeyboardOnClear(onClear)).padding(horizontal = 6.dp, vertical = 2.dp)
                        ) { Text(if (compact) "✕" else "CLEAR", color = p.soft, fontSize = 9.5.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace) }
                    }
                }
                // The hide button calls onClose. Its label shrinks to a bare ✕ in compact widths
                // so the preview field keeps most of the row.
                Box(
                    Modifier.height(actionHeight - 2.dp).clip(RoundedCornerShape(8.dp)).background(p.panel2)
                        .border(1.dp, p.hairline, RoundedCornerShape(8.dp)).clickable(onClick = CarTouchKeyboardOnClose(onClose))
                        .padding(horizontal = if (compact) 8.dp else 10.dp),
                    contentAlignment = Alignment.Center,
                ) { Text(if (compact) "✕" else "HIDE ✕", color = p.ink, fontSize = 10.5.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace) }
            }

            // ── Letter rows: QWERTY / symbols (⇧ and ⌫ on the third row)
            letterRows.forEachIndexed { rowIdx, row ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(rowGap),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Shift appears only on the third letter row, never in the symbol layer. There
                    // the third row starts directly with symbols and gets the extra width instead.
                    if (rowIdx == 2 && !symMode) {
                        Box(
                            Modifier.weight(1.3f).height(keyHeightLimit).clip(RoundedCornerShape(7.dp))
                                .background(if (shiftOn) p.acc else p.panel2)
                                .border(1.dp, if (shiftOn) p.acc else p.hairline, RoundedCornerShape(7.dp))
                                .clickable(onClick = CarTouchKeyboardShiftToggle(shiftState)),
                            contentAlignment = Alignment.Center,
                        ) { Text("⇧", color = if (shiftOn) p.onAcc else p.ink, fontSize = keyText, fontWeight = FontWeight.Bold) }
                    }
                    // Each character of the row string becomes one key of weight 1. In the shift
                    // layer the row strings are already upper case, so the value sent matches the
                    // label shown on the key.
                    row.forEach { ch ->
                        Box(
                            Modifier.weight(1f).height(keyHeightLimit).clip(RoundedCornerShape(7.dp)).background(p.panel2)
                                .border(1.dp, p.hairline, RoundedCornerShape(7.dp))
                                // uppercaseChar leaves digits and symbols unchanged, so a
                                // pending shift is still used up by a symbol key. Shift is
                                // cleared after one character, so capitals must be re-armed per
                                // letter.
                                .clickable(onClick = CarTouchKeyboardCharInput(onText, if (shiftOn) ch.uppercaseChar() else ch, shiftState)),
                            contentAlignment = Alignment.Center,
                        ) { Text(ch.toString(), color = p.ink, fontSize = keyText, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace) }
                    }
                    // Backspace closes the third row in both layers. Worked widths: the letter row
                    // totals 1.3 + 7 + 1.3 = 9.6 weight units, and the symbol row totals 9 + 1.3 =
                    // 10.3, so letter keys on this row are a little wider than on the top row's
                    // 10.
                    if (rowIdx == 2) {
                        Box(
                            Modifier.weight(1.3f).height(keyHeightLimit).clip(RoundedCornerShape(7.dp)).background(p.panel2)
                                .border(1.dp, p.err.copy(0.5f), RoundedCornerShape(7.dp)).clickable(onClick = CarTouchKeyboardBackspace(onBackspace)),
                            contentAlignment = Alignment.Center,
                        ) { Text("⌫", color = p.err, fontSize = keyText, fontWeight = FontWeight.Bold) }
                    }
                }
            }

            // ── Bottom row: 123 · 🎤 · .com · space · enter · GO
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(rowGap), verticalAlignment = Alignment.Top) {
                // The 123/ABC toggle is always first on the bottom row. Its handler gets the
                // symbol state itself, and its label names the layer a tap switches to.
                Box(
                    Modifier.weight(1.1f).height(keyHeightLimit).clip(RoundedCornerShape(7.dp)).background(p.panel2)
                        .border(1.dp, p.hairline, RoundedCornerShape(7.dp))
                        .clickable(onClick = CarTouchKeyboardSymToggle(symState)),
                    contentAlignment = Alignment.Center,
                ) { Text(if (symMode) "ABC" else "123", color = p.acc, fontSize = 10.5.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace) }
                // The microphone key exists only when the caller passes onVoice. It turns solid
                // accent while a non-blank voice status is showing.
                if (onVoice != null) {
                    Box(
                        Modifier.weight(0.95f).height(keyHeightLimit).clip(RoundedCornerShape(7.dp))
                            .background(if (!voiceStatus.isNullOrBlank()) p.acc else p.accDim)
                            .border(1.dp, p.acc.copy(0.7f), RoundedCornerShape(7.dp)).clickable(onClick = CarTouchKeyboardVoice(onVoice)),
                        contentAlignment = Alignment.Center,
                    ) { Text("🎤", fontSize = 13.sp) }
                }
                // The separator key's label and the handler's isMapMode flag come from the same
                // parameter, so the text typed always matches the label shown.
                Box(
                    Modifier.weight(0.9f).height(keyHeightLimit).clip(RoundedCornerShape(7.dp)).background(p.panel2)
                        .border(1.dp, p.hairline, RoundedCornerShape(7.dp))
                        .clickable(onClick = CarTouchKeyboardSeparatorInput(onText, isMapMode)),
                    contentAlignment = Alignment.Center,
                ) { Text(if (isMapMode) "," else ".com", color = p.soft, fontSize = 10.5.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace) }
                // Space is the widest key at weight 2.35. Its handler receives onText, so a space
                // goes through the same path as letters.
                Box(
                    Modifier.weight(2.35f).height(keyHeightLimit).clip(RoundedCornerShape(7.dp)).background(p.panel2)
                        .border(1.dp, p.hairline, RoundedCornerShape(7.dp)).clickable(onClick = CarTouchKeyboardSpace(onText)),
                    contentAlignment = Alignment.Center,
                ) { Text("SPACE", color = p.soft, fontSize = 10.5.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace) }
                // When a GO action exists, Enter is drawn dimmed and GO becomes the filled primary
                // key. Worked total for a compact map keyboard with voice and GO:
                // 1.1+0.95+0.9+2.35+1.25+1.15 = 7.7 weight units.
                Box(
                    Modifier.weight(if (compact) 1.25f else 1.45f).height(keyHeightLimit).clip(RoundedCornerShape(7.dp))
                        .background(if (onAutoGo != null) p.accDim else p.acc).border(1.dp, p.acc, RoundedCornerShape(7.dp))
                        .clickable(onClick = CarTouchKeyboardEnter(onEnter)),
                    contentAlignment = Alignment.Center,
                ) {
                    // In compact widths the label collapses to ↵ only when it is longer than 6
                    // characters. "SEARCH ↵" (8) becomes ↵, while "FIND ↵" (6) stays.
                    Text(if (compact && enterLabel.length > 6) "↵" else enterLabel,
                        color = if (onAutoGo != null) p.acc else p.onAcc,
                        fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
                        maxLines = 1)
                }
                // GO appears only when onAutoGo is supplied. Among the callers shown, only the map
                // tile passes one, through its spec.
                if (onAutoGo != null) {
                    Box(
                        Modifier.weight(1.15f).height(keyHeightLimit).clip(RoundedCornerShape(7.dp)).background(p.acc)
                            .clickable(onClick = CarTouchKeyboardAutoGo(onAutoGo)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("GO ↱", color = p.onAcc,
                            fontSize = 10.5.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
                            maxLines = 1)
                    }
                }
            }
        }
    }
}

/** Dash keyboard host for embeds; null when none is provided. */
val LocalDashKeyboard: ProvidableCompositionLocal<DashKeyboardHost?> =
    compositionLocalOf(defaultFactory = LocalDashKeyboardDefault)

/** Makes [spec] the active dash keyboard while [enabled]; returns false when no host is provided. */
@Composable
fun BindDashKeyboard(enabled: Boolean, spec: DashKeyboardSpec): Boolean {
    // With no host provided, it returns false before registering either effect, so the caller
    // knows to draw CarTouchKeyboard itself.
    val host = LocalDashKeyboard.current ?: return false
    // Keyed on enabled and the visible spec fields, not the callbacks, so host.active is refreshed
    // with a new spec as text or status changes. Disabling clears active only when this spec's id
    // holds it, so one tile turning off never removes another tile's keyboard.
    LaunchedEffect(enabled, spec.preview, spec.voiceStatus, spec.placeholder, spec.enterLabel) {
        if (enabled) host.active = spec else if (host.active?.id == spec.id) host.active = null
    }
    DisposableEffect(spec.id) {
        // The result holds the spec from when the effect started, so on an id change the old
        // id is checked and released. The id test keeps a newer owner in place when this one
        // leaves composition.
        BindDashKeyboardDisposable(host, spec)
    }
    // True means a host exists, not that the keyboard is open. Callers combine this result with
    // their own shown flag to decide whether to draw the fallback keyboard.
    return true
}

private fun widgetPickerSheetValue(state: MutableState<List<DashWidget>>): List<DashWidget> = state.value

// -----------------------------------------------------------------------------
// WebView keyboard bridge
// -----------------------------------------------------------------------------
// Typing into a WebView search field works like this:
//   1. Track the last focused input element via a persistent listener
//   2. Use evaluateJavascript to setValue on it
//   3. Use __amniSubmit to fire Enter + form submit for search-bar-like inputs

/**
 * Install a persistent focus tracker once on the loaded page.
 * Safe to call multiple times — idempotent via window flag.
 * Listens in CAPTURE phase so it catches focus even inside shadow DOM components.
 */
internal fun installWebInputTracker(wv: WebView?) {
    // A null WebView is ignored. Otherwise the helper script is injected with no result callback.
    // Its window flag makes repeat injections on the same page add no further listeners, while a
    // newly loaded document starts without the flag.
    val view = wv ?: return
    view.evaluateJavascript(JS_TRACKER_AND_HELPERS, null)
}

/**
 * Best-effort: write [fullText] into the most-recently-focused web input.
 * If no input is found, opens a collapsed search box and retries shortly after.
 */
internal fun setWebInputValue(wv: WebView?, fullText: String) {
    // A null WebView is ignored and the text is dropped.
    val view = wv ?: return
    // Native focus moves to the WebView before the script runs; the script then focuses the target
    // element itself.
    view.requestFocus()
    // The helper block is prepended on every call, so the helpers exist even if the tracker was
    // never installed on this page. JSONObject.quote makes the text a quoted, escaped JavaScript
    // string literal. The whole field is replaced, not appended, so callers pass the full text,
    // for example the preview after dropLast(1).
    val js = """
        $JS_TRACKER_AND_HELPERS
        (function(valStr){
          var el = window.__amniFindTarget();
          if (el) {
            window.__amniSetValue(el, valStr);
          } else if (window.__amniOpenSearchIfCollapsed()) {
            setTimeout(function(){
              var opened = window.__amniFindTarget();
              if (opened) window.__amniSetValue(opened, valStr);
            }, 220);
          }
        })(${JSONObject.quote(fullText)});
    """.trimIndent()
    // The result is ignored. If no field is found and no collapsed search opens, or the single
    // retry after 220ms still finds nothing, the text is not written anywhere.
    view.evaluateJavascript(js, null)
}

/**
 * Query submit for tiles where user wants to actually search.
 *  1. Try DOM: find visible/closest input, set value, dispatch JS Enter + form submit,
 *     click any common search button.
 *  2. If no field is found, URL-navigate to the app's search endpoint.
 *  3. If the DOM submit ran, also send a native Enter key press to the view.
 */
internal fun submitWebQuery(wv: WebView?, app: WebAppEntry, query: String) {
    // A null WebView means nothing is submitted and no URL is loaded.
    val view = wv ?: return
    // Trimming means a whitespace-only query counts as empty: the script then submits whatever the
    // field already holds, and the URL fallback below is skipped.
    val q = query.trim()

    // Native focus goes to the WebView before the script runs and before the native Enter below is
    // dispatched to it.
    view.requestFocus()

    // The script returns 'OK' once a target is found, after writing a non-empty query and running
    // the submit helper, and 'NONE' when no editable, visible field exists. An empty query submits
    // the field's current content unchanged.
    val js = """
        $JS_TRACKER_AND_HELPERS
        (function(valStr){
          var el = window.__amniFindTarget();
          if (el) {
            if (valStr.length > 0) window.__amniSetValue(el, valStr);
            window.__amniSubmit(el);
            return 'OK';
          }
          return 'NONE';
        })(${JSONObject.quote(q)});
    """.trimIndent()

    // evaluateJavascript hands back the script's value JSON-encoded, so 'OK' arrives in quotes.
    // The contains check accepts that, and a null result counts as no field found.
    view.evaluateJavascript(js) { result ->
        val ok = result != null && result.contains("OK")
        // The URL fallback runs only when no field was found and there is a query. With no field
        // and an empty query, nothing happens.
        if (!ok && q.isNotEmpty()) {
            view.loadUrl(app.buildSearchUrl(q))
        } else if (ok) {
            // After a DOM submit, a native Enter down/up pair also goes to the view. runCatching
            // swallows any exception the dispatch throws, so a failure there does not escape the
            // callback.
            runCatching {
                view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
                view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
            }
        }
    }
}

/**
 * Injected helpers. isEditable accepts textareas, contenteditable elements and text-like inputs
 * that are neither disabled nor read-only. isVisible needs a box wider than 10 and taller than 8
 * pixels. Capture-phase listeners on focusin, click, pointerdown and input store the first
 * editable element in the event path, and __amniHost.onFocus is told only on focusin or click.
 * __amniFindTarget tries the deep active element, then the last stored one, then the first match
 * in the document, searching shadow roots. __amniSetValue uses the prototype's value setter and
 * fires input and change. __amniSubmit fires Enter key events, then submits the form or clicks a
 * search button, and returns true even when neither exists.
 */
private const val JS_TRACKER_AND_HELPERS = """
(function(){
  if (window.__amniInputReady) return;
  window.__amniInputReady = true;
  function isEditable(el) {
    if (!el || el.nodeType !== 1) return false;
    var tag = (el.tagName || '').toUpperCase();
    if (tag === 'TEXTAREA') return !el.disabled && !el.readOnly;
    if (tag === 'INPUT') {
      var t = (el.type || 'text').toLowerCase();
      if (['hidden','button','submit','reset','checkbox','radio','file','image','range','color'].indexOf(t) >= 0) return false;
      return !el.disabled && !el.readOnly;
    }
    return !!el.isContentEditable;
  }
  function deepActive() {
    var el = document.activeElement;
    while (el && el.shadowRoot && el.shadowRoot.activeElement) {
      el = el.shadowRoot.activeElement;
    }
    return el;
  }
  function isVisible(el) {
    if (!el || !el.isConnected) return false;
    var r = el.getBoundingClientRect();
    return r.width > 10 && r.height > 8;
  }
  function readVal(el) {
    if (!el) return '';
    if (el.isContentEditable) return (el.textContent || '');
    return el.value != null ? String(el.value) : '';
  }
  function findInRoot(root) {
    var sel = 'input[name="search_query"],input[type="search"],input[type="text"],input[type="email"],input[type="password"],input[type="url"],input:not([type]),textarea,[contenteditable="true"]';
    var list = root.querySelectorAll ? root.querySelectorAll(sel) : [];
    for (var i = 0; i < list.length; i++) {
      if (isEditable(list[i]) && isVisible(list[i])) return list[i];
    }
    var all = root.querySelectorAll ? root.querySelectorAll('*') : [];
    for (var j = 0; j < all.length; j++) {
      if (all[j].shadowRoot) {
        var found = findInRoot(all[j].shadowRoot);
        if (found) return found;
      }
    }
    return null;
  }
  function notifyHost(el) {
    try {
      if (window.__amniHost && window.__amniHost.onFocus) {
        window.__amniHost.onFocus(readVal(el));
      }
    } catch(_){}
  }
  function remember(ev) {
    var path = ev.composedPath ? ev.composedPath() : [ev.target];
    for (var i = 0; i < path.length; i++) {
      if (isEditable(path[i])) {
        window.__amniLastInput = path[i];
        if (ev.type === 'focusin' || ev.type === 'click') notifyHost(path[i]);
        return;
      }
    }
  }
  document.addEventListener('focusin', remember, true);
  document.addEventListener('click', remember, true);
  document.addEventListener('pointerdown', remember, true);
  document.addEventListener('input', remember, true);
  window.__amniFindTarget = function() {
    var a = deepActive();
    if (isEditable(a) && isVisible(a)) {
      window.__amniLastInput = a;
      return a;
    }
    var last = window.__amniLastInput;
    if (last && isEditable(last) && isVisible(last)) {
      try { last.focus(); } catch(_){}
      return last;
    }
    var found = findInRoot(document);
    if (found) {
      window.__amniLastInput = found;
      try { found.focus(); } catch(_){}
      return found;
    }
    return null;
  };
  window.__amniOpenSearchIfCollapsed = function() {
    var btn = document.querySelector('button[aria-label*="Search" i],button.icon-button.topbar-menu-button-avatar-button,ytm-search-box button,[data-testid="search-link"],a[href="/search"]');
    if (btn && isVisible(btn)) {
      try { btn.click(); return true; } catch(_){}
    }
    return false;
  };
  window.__amniSetValue = function(el, fullVal) {
    if (!el) return false;
    try { el.focus(); } catch(_){}
    if (el.isContentEditable) {
      el.textContent = fullVal;
      try { el.dispatchEvent(new InputEvent('input', {bubbles:true, composed:true, inputType:'insertText', data:fullVal})); } catch(_) { el.dispatchEvent(new Event('input', {bubbles:true, composed:true})); }
      return true;
    }
    var proto = el.tagName === 'TEXTAREA' ? window.HTMLTextAreaElement.prototype : window.HTMLInputElement.prototype;
    var setter = Object.getOwnPropertyDescriptor(proto, 'value');
    if (setter && setter.set) setter.set.call(el, fullVal); else el.value = fullVal;
    try { el.setSelectionRange(fullVal.length, fullVal.length); } catch(_){}
    try { el.dispatchEvent(new InputEvent('input', {bubbles:true, composed:true, inputType:'insertText', data:fullVal})); } catch(_) { el.dispatchEvent(new Event('input', {bubbles:true, composed:true})); }
    el.dispatchEvent(new Event('change', {bubbles:true, composed:true}));
    return true;
  };
  window.__amniSubmit = function(el) {
    if (!el) el = window.__amniFindTarget();
    if (!el) return false;
    try { el.focus(); } catch(_){}
    ['keydown','keypress','keyup'].forEach(function(t){
      el.dispatchEvent(new KeyboardEvent(t, {key:'Enter', code:'Enter', keyCode:13, which:13, bubbles:true, composed:true, cancelable:true}));
    });
    if (el.form) {
      try {
        if (el.form.requestSubmit) el.form.requestSubmit(); else el.form.submit();
        return true;
      } catch(_){}
    }
    var sub = document.querySelector('button[type="submit"],button[aria-label*="Search" i],.searchbox-submit-button,ytm-search-box button[type="submit"]');
    if (sub) { try { sub.click(); return true; } catch(_){} }
    return true;
  };
})();
"""

/**
 * Map tile. It attaches CarEmbed to the map package, feeds it the TextureView surface with a
 * size-based dpi, opens the keyboard or starts voice on CarEmbed pulses, and reports whether its
 * keyboard is open. In compact orb mode it draws only the surface.
 */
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
    // The context is captured for CarEmbed.attach and voice capture, both of which can run from
    // effects and click handlers after this composition.
    val context = LocalContext.current
    // Fallback dpi follows the car UI scale (170 at 1x, clamped to 140..225).
    val baseDpi = (170f * carUiScale).roundToInt().coerceIn(140, 225)
    // Holds the texture's Surface with its width and height, or null. Every new value reruns the
    // attach effect below, which pushes the surface again.
    val surfaceState = remember { mutableStateOf<Triple<Surface, Int, Int>?>(null) }
    // In-tile keyboard state: visibility, typed text and the voice status line.
    val showKbState = remember { mutableStateOf(false) }
    // The typed text is the keyboard preview. A voice result also overwrites it, so both input
    // paths show the same query.
    val typedState = remember { mutableStateOf("") }
    val voiceStatusState = remember { mutableStateOf<String?>(null) }
    // Keyboard and voice pulses from CarEmbed.
    val kbPulseFlow = CarEmbed.kbPulse
    // The pulse flows are read as state so each new value recomposes the tile and restarts the
    // keyed effects below.
    val kbPulseState = kbPulseFlow.collectAsState()
    val voicePulseFlow = CarEmbed.voicePulse
    val voicePulseState = voicePulseFlow.collectAsState()

    // A keyboard pulse opens the in-tile keyboard (not in compact orb mode).
    val seenKbPulse = remember { mutableStateOf(kbPulseState.value) }
    // Orb mode still records the pulse below. Leaving orb mode later therefore does not replay a
    // pulse that arrived while no keyboard could open.
    LaunchedEffect(kbPulseState.value) {
        // The keyed effect reruns whenever the pulse value changes. Requiring a value above zero
        // and unlike the one seen on entry stops an earlier pulse from opening the keyboard on
        // first composition.
        if (kbPulseState.value > 0L && kbPulseState.value != seenKbPulse.value && !compactOrb) amniMapEmbedTileSetKbShown(showKbState, true)
        // Recorded on every run, whether or not the keyboard opened, so a pulse the user then
        // dismissed never reopens the keyboard.
        seenKbPulse.value = kbPulseState.value
    }
    // A voice pulse starts one voice capture for the map.
    val seenVoicePulse = remember { mutableStateOf(voicePulseState.value) }
    LaunchedEffect(voicePulseState.value) {
        // As with the keyboard pulse, a zero or already seen value never starts a capture, so
        // voice only begins after CarEmbed emits a new pulse.
        if (voicePulseState.value > 0L && voicePulseState.value != seenVoicePulse.value) {
            // Unlike the keyboard pulse, voice starts in compact orb mode too. Only its status and
            // the typed text land in this tile's state.
            amniMapEmbedTileStartMapVoice(context, voiceStatusState, typedState, showKbState)
        }
        seenVoicePulse.value = voicePulseState.value
    }
    // Tell CarEmbed whether this tile's keyboard is open.
    SideEffect {
        // Runs after every committed composition, so CarEmbed sees the current keyboard flag. In
        // orb mode the flag is not written at all and keeps whatever value it had.
        if (!compactOrb) CarEmbed.tileKeyboardBlocking = amniMapEmbedTileIsKbShown(showKbState)
    }
    // Voice status auto-clears after a few seconds so a stale line never lingers;
    // in-progress statuses stay.
    LaunchedEffect(amniMapEmbedTileVoiceStatus(voiceStatusState)) {
        // A null status ends the effect at once.
        val s = amniMapEmbedTileVoiceStatus(voiceStatusState) ?: return@LaunchedEffect
        // Statuses that begin with Listening, Hearing, Processing or an opening curly quote stay
        // up. Any other status, such as "Routing “cafe”", is cleared after 3.5 seconds.
        if (s.startsWith("Listening") || s.startsWith("Hearing") ||
            s.startsWith("Processing") || s.startsWith("“")) return@LaunchedEffect
        delay(3500)
        // The status is cleared only if it is still the same text. A newer status restarts this
        // keyed effect and gets its own 3.5 seconds.
        if (amniMapEmbedTileVoiceStatus(voiceStatusState) == s) amniMapEmbedTileSetVoiceStatus(voiceStatusState, null)
    }
    // Attach/refresh when the surface or resolution becomes available; the dpi
    // adapts to the surface size once it is known.
    LaunchedEffect(surfaceState.value, compactOrb, carUiScale) {
        // Worked dpi: an 800×480 surface at scale 1 gives 480×0.27 = 129.6, rounded to 130 and
        // raised to 140. At scale 2 it gives 259, capped at 225. In orb mode a 600×600 surface
        // gives 138.
        val s = surfaceState.value
        val dpi = s?.let { amniMapEmbedTileAdaptiveDpi(compactOrb, carUiScale, it.second, it.third) } ?: baseDpi
        // attach runs on every rerun and always before the surface push, including runs where the
        // surface is still null.
        CarEmbed.attach(context, "com.amniscient.map")
        // Push the surface and its size with the chosen dpi.
        s?.let { CarEmbed.surface(it.first, it.second, it.third, dpi) }
    }
    // Tear down when this tile leaves the composition.
    DisposableEffect(Unit) {
        // Any leave from composition detaches CarEmbed, including a switch to the built-in map
        // through onSwitchBuiltIn that removes this tile.
        onDispose { CarEmbed.detach() }
    }
    // Leaving also drops the keyboard block and the touch area.
    DisposableEffect(Unit, effect = AmniMapDisposeEffect())

    // The map surface; `mm` is the caller's framing modifier.
    val mapContent: @Composable (Modifier) -> Unit = { mm ->
        AmniMapSurface(
            modifier = mm.onGloballyPositioned(AmniMapSurfaceArea),
            local = false,
            dpi = baseDpi,
            onSurface = remember { AmniMapEmbedTileSurfaceSetter(surfaceState) },
        )
    }

    // Compact orb: just the surface, no chrome.
    if (compactOrb) {
        // Orb mode returns here, so the header, the status line, BindDashKeyboard and the touch
        // keyboard are never composed. The effects registered above still run.
        mapContent(modifier.fillMaxSize())
        return
    }

    // The full tile is a column: the 34dp header, an optional voice line, then the map and
    // keyboard area filling the rest.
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
                // The title takes weight 1, so it ellipsizes and pushes every button to the right
                // edge.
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
                        .background(if (amniMapEmbedTileIsKbShown(showKbState)) c.acc else c.panel2)
                        .border(1.dp, if (amniMapEmbedTileIsKbShown(showKbState)) c.acc else c.hairline,
                            RoundedCornerShape(7.dp))
                        .clickable { amniMapEmbedTileSetKbShown(showKbState, !amniMapEmbedTileIsKbShown(showKbState)) }
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                ) {
                    // TYPE is highlighted while the keyboard flag is on, whether the dash host or
                    // the touch keyboard is drawing the keyboard.
                    Text(
                        text = "⌨ TYPE",
                        color = if (amniMapEmbedTileIsKbShown(showKbState)) c.onAcc else c.ink,
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                    )
                }
                // Voice: start a voice capture for the map search.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(7.dp))
                        .background(if (amniMapEmbedTileVoiceStatus(voiceStatusState) != null) c.acc else c.accDim)
                        .border(1.dp, c.acc.copy(alpha = 0.7f),
                            RoundedCornerShape(7.dp))
                        .clickable { amniMapEmbedTileStartMapVoice(context, voiceStatusState, typedState, showKbState) }
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                ) {
                    // The microphone button stays accent-filled while any voice status is present,
                    // including a finished one waiting for its 3.5s clear.
                    Text(
                        text = "🎤",
                        fontSize = 12.sp,
                    )
                }
                // ⚙ 3D opens the studio.
                if (onOpenStudio != null) {
                    // The studio button is drawn only when the caller passes onOpenStudio.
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
                // BUILT-IN just calls the caller's switch callback. Leaving composition afterwards
                // is what detaches CarEmbed.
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
                // The expand control is drawn only when the caller supports it. Its label and fill
                // follow isExpanded.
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
                        // Expanded shows a filled "⤡ EXIT" and collapsed a bare ⤢.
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
            if (amniMapEmbedTileVoiceStatus(voiceStatusState) != null && !amniMapEmbedTileIsKbShown(showKbState)) {
                // The status line is hidden while typing because the keyboard preview already
                // shows the voice status.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(c.accDim)
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                ) {
                    Text(
                        text = "🎤 ${amniMapEmbedTileVoiceStatus(voiceStatusState)}",
                        color = c.acc,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The map area takes the height left under the header and status line through
            // weight(1f), with the keyboard overlaid at its bottom.
            Box(modifier = Modifier
                .weight(1f)
                .fillMaxWidth()) {
                // The map surface.
                mapContent(Modifier.fillMaxSize())
                // Bound car keyboard; falls back to the touch keyboard when it isn't shown. Typed
                // text is sent to the map as a live query; FIND searches and GO routes.
                val spec = DashKeyboardSpec(
                    id = "amni_map_embed",
                    preview = amniMapEmbedTileTypedText(typedState),
                    voiceStatus = amniMapEmbedTileVoiceStatus(voiceStatusState),
                    placeholder = "Search place or address in Amni-Map…",
                    enterLabel = "FIND ↵",
                    isMapMode = true,
                    onText = AppendHostedKbTextAction(typedState),
                    onBackspace = BackspaceHostedKbAction(typedState),
                    onClear = ClearHostedKbAction(typedState),
                    onEnter = SendHostedKbQueryAction(typedState, showKbState),
                    onAutoGo = SubmitHostedKbAction(typedState, showKbState),
                    onVoice = StartHostedKbVoiceAction(context, voiceStatusState, typedState, showKbState),
                    onClose = remember { AmniMapEmbedTileHideKb(showKbState) },
                )
                // kbShown is true whenever a dash host exists, even while the keyboard is closed,
                // so the touch fallback below is drawn only when there is no host.
                val kbShown = BindDashKeyboard(amniMapEmbedTileIsKbShown(showKbState), spec)
                // The full-size box calls onClose when the map outside the keyboard is tapped. The
                // keyboard panel absorbs its own taps, so keys never reach this box.
                if (amniMapEmbedTileIsKbShown(showKbState) && !kbShown) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .clickable(onClick = spec.onClose),
                        contentAlignment = Alignment.BottomCenter,
                    ) {
                        // The fallback reuses every spec callback and label, so typing behaves the
                        // same whether the dash host or this keyboard shows it.
                        CarTouchKeyboard(
                            preview = spec.preview,
                            voiceStatus = spec.voiceStatus,
                            onText = spec.onText,
                            onBackspace = spec.onBackspace,
                            onEnter = spec.onEnter,
                            onVoice = spec.onVoice,
                            onClose = spec.onClose,
                            placeholder = spec.placeholder,
                            enterLabel = spec.enterLabel,
                            onClear = spec.onClear,
                            onAutoGo = spec.onAutoGo,
                            isMapMode = spec.isMapMode,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Hosts the Amni-Map [AmniMapTextureView] on a black background and reports its Surface
 * through [onSurface] (null once destroyed); [onFrame] runs on every new frame.
 */
@Composable
fun AmniMapSurface(
    modifier: Modifier,
    local: Boolean,
    dpi: Int,
    onFrame: () -> Unit = {},
    onSurface: (Triple<Surface, Int, Int>?) -> Unit,
) {
    // rememberUpdatedState lets the listener made once in the factory always call the newest
    // lambdas, even though the factory never runs again.
    val frame = rememberUpdatedState(onFrame)
    val emit = rememberUpdatedState(onSurface)
    // AndroidView runs the factory once per composition slot. Later changes to local in the same
    // slot do not rebuild the view.
    AndroidView(
        factory = { c ->
            AmniMapTextureView(c, local).apply {
                // The texture view is marked opaque, matching the black background drawn behind
                // it.
                isOpaque = true
                surfaceTextureListener = AmniMapSurfaceListener(emit, frame)
            }
        },
        modifier = modifier.background(Color.Black),
    )
}

private fun amniMapEmbedTileSurface(state: MutableState<Triple<Surface?, Int, Int>>): Triple<Surface?, Int, Int> {
    return state.value
}

/**
 * These accessors read and write state.value. Reads during composition still subscribe the caller,
 * so recomposition follows the state as if it were read directly.
 */
fun amniMapEmbedTileIsKbShown(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun amniMapEmbedTileSetKbShown(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

fun amniMapEmbedTileTypedText(state: MutableState<String>): String {
    return state.value
}

private fun amniMapEmbedTileVoiceStatus(state: MutableState<String?>): String? {
    return state.value
}

private fun amniMapEmbedTileSetTypedText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun amniMapEmbedTileSetVoiceStatus(state: MutableState<String?>, s: String?) {
    state.value = s
}

/**
 * Circular icon button. primary fills it with the accent brush, otherwise on picks the accent fill
 * over panel2, and the tint switches to onAcc in either highlighted case.
 */
@Composable
fun CarIconButton(icon: ImageVector, desc: String, size: Dp = 41.dp, iconSize: Dp = 23.dp, primary: Boolean = false, on: Boolean = false, onClick: () -> Unit) {
    val c = LocalAmni.current
    // The clip comes before background and clickable, so both the fill and the touch ripple stay
    // inside the circle.
    Box(
        Modifier
            .size(size)
            .clip(CircleShape)
            .then(if (primary) Modifier.background(c.accentBrush) else Modifier.background(if (on) c.acc else c.panel2))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(imageVector = icon, contentDescription = desc, modifier = Modifier.size(iconSize), tint = if (primary || on) c.onAcc else c.ink)
    }
}

/**
 * Map voice search. Each status from VoiceSearch replaces the voice status. A non-blank result
 * becomes the typed text and is sent through CarEmbed.sendQuery with both flags true. The status
 * then reads "Routing “…”" and clears after 3.5s, and the keyboard closes. A blank or null result
 * changes nothing.
 */
fun amniMapEmbedTileStartMapVoice(ctx: Context, voiceStatus: MutableState<String?>, typedPreview: MutableState<String>, showKb: MutableState<Boolean>) {
    VoiceSearch.listen(
        ctx,
        onStatus = {
            st: String -> amniMapEmbedTileSetVoiceStatus(voiceStatus, st)
        },
        onResult = { q: String? ->
            if (!q.isNullOrBlank()) {
                amniMapEmbedTileSetTypedText(typedPreview, q)
                CarEmbed.sendQuery(q, true, true)
                amniMapEmbedTileSetVoiceStatus(voiceStatus, "Routing “" + q + "”")
                amniMapEmbedTileSetKbShown(showKb, false)
            }
        }
    )
}

// Density for the embedded map, scaled from the shorter edge (at least 180) and clamped to a per-mode range.
internal fun amniMapEmbedTileAdaptiveDpi(smallest: Boolean, sd: Float, minEdge: Int, maxEdge: Int): Int {
    // The shorter edge is taken and raised to at least 180. Example: a 100×50 surface counts as
    // 180, giving 180×0.27 = 48.6, rounded to 49 and raised to 140.
    val m = minOf(minEdge, maxEdge).coerceAtLeast(180)
    // Orb mode uses factor 0.23 and the range 130..185, and the full tile uses 0.27 and 140..225.
    // A 480px edge at scale 1 gives 110 (raised to 130) versus 130 (raised to 140).
    return if (smallest) {
        (m * 0.23f * sd).roundToInt().coerceIn(130, 185)
    } else {
        (m * 0.27f * sd).roundToInt().coerceIn(140, 225)
    }
}

/**
 * Header row, 51dp tall. Optional back button, a weighted title, optional keyboard, voice, sign-in
 * and expand buttons, and a close button that is always last.
 */
@Composable
fun CarTileHeader(
    title: String,
    onBack: (() -> Unit)?,
    /** When set, tapping the title opens the app picker; a chevron appears so the title reads as a control. */
    onTitle: (() -> Unit)?,
    kbOn: Boolean? = null,
    onKb: () -> Unit = CarTileHeaderFirstAction,
    /** Icon for the keyboard toggle. */
    kbIcon: ImageVector = Icons.Rounded.Keyboard,
    voiceOn: Boolean? = null,
    onVoice: () -> Unit = CarTileHeaderSecondAction,
    onSignIn: (() -> Unit)? = null,
    isExpanded: Boolean = false,
    onToggleExpand: (() -> Unit)? = null,
    onClose: () -> Unit,
) {
    val x = LocalAmni.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(51.dp)
            .padding(horizontal = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        // Back is shown only when the caller passes onBack.
        if (onBack != null)
            CarIconButton(Icons.Rounded.ChevronLeft, "Back", iconSize = 27.dp, onClick = onBack)
        // Tapping the title switches apps when onTitle is set.
        val titleMod = Modifier
            .weight(1f)
            .clip(RoundedCornerShape(10.dp))
            .then(if (onTitle != null) Modifier.clickable { onTitle() } else Modifier)
        // The title row carries titleMod, so the whole weighted area, not only the text, responds
        // to taps when onTitle is set.
        Row(
            modifier = titleMod.padding(horizontal = 7.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                title, modifier = Modifier.weight(1f), color = x.ink, fontSize = 16.sp,
                fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // The chevron follows onTitle, so it appears exactly when the title is tappable.
            if (onTitle != null)
                Icon(
                    Icons.Rounded.ExpandMore, contentDescription = "Change app",
                    tint = x.soft, modifier = Modifier.size(21.dp),
                )
        }
        // A null state hides the keyboard or voice toggle.
        if (kbOn != null)
            // Shown only for a non-null kbOn, which also sets its highlight.
            CarIconButton(kbIcon, "Type", on = kbOn, onClick = onKb)
        if (voiceOn != null)
            CarIconButton(Icons.Rounded.Mic, "Voice", on = voiceOn, onClick = onVoice)
        if (onSignIn != null)
            CarIconButton(Icons.Rounded.Key, "Sign in", onClick = onSignIn)
        // Toggle between normal and expanded (fullscreen) view.
        if (onToggleExpand != null)
            CarIconButton(
                if (isExpanded) Icons.Rounded.CloseFullscreen else Icons.Rounded.OpenInFull,
                if (isExpanded) "Shrink" else "Expand",
                on = isExpanded,
                iconSize = 21.dp,
                onClick = onToggleExpand,
            )
        // Close is unconditional, so every tile header can always be dismissed.
        CarIconButton(Icons.Rounded.Close, "Close", onClick = onClose)
    }
}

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
    // Fallback dpi from screen density: a density of 1.0 gives 160, 1.5 gives 240, and 2.0 gives
    // 320, capped at 240.
    val fallbackDpi = (160f * density.density).roundToInt().coerceIn(160, 240)
    // CarApps.ready selects the media path below: when true, the app runs through CarApps; when
    // false, only the mirror can show it.
    val readyState = CarApps.ready.collectAsState()
    val ready by readyState
    val live  by CarMirror.live.collectAsState()
    // Keyed on the package, so choosing another app resets the mirror opt-in to allowMirror.
    val optInMirrorState = remember(app.packageName) { mutableStateOf(allowMirror) }
    var optInMirror  by optInMirrorState

    val surfaceInfo = remember { mutableStateOf<Triple<Surface, Int, Int>?>(null) }
    val showKb      = remember { mutableStateOf(false) }
    val typedPreview = remember { mutableStateOf("") }
    val voiceStatusState = remember { mutableStateOf<String?>(null) }
    var voiceStatus  by voiceStatusState

    // Transient status lines clear themselves; live listening states stay.
    LaunchedEffect(voiceStatus) {
        // A null status ends the effect at once.
        voiceStatus?.let { status ->
            if (!status.startsWith("Listening") && !status.startsWith("Hearing") &&
                !status.startsWith("Processing") && !status.startsWith("\u201c")) {
                // Only statuses other than the four in-progress prefixes get the 3.5s timer.
                delay(3500)
                // The status is cleared only if unchanged. A newer status restarts this keyed
                // effect.
                if (voiceStatus == status) voiceStatus = null
            }
        }
    }

    // Probes CarApps once per package, which may switch ready and rerun the open effect below.
    LaunchedEffect(app.packageName) { CarApps.probe() }

    // Reruns when the package, readiness, surface or opt-in changes, pushing the surface first and
    // then opening the app on the chosen path.
    LaunchedEffect(app.packageName, ready, surfaceInfo.value, optInMirror) {
        // Before a surface exists the destructuring gets (null, 0, 0), so only open runs and no
        // surface is pushed.
        val (surf, w, h) = surfaceInfo.value ?: Triple(null, 0, 0)
        // Worked dpi: 800×480 gives 480×0.34 = 163.2, rounded to 163 and raised to 185. 720×720
        // gives 244.8, rounded to 245. 1080×900 gives 306, capped at 260. With no surface the
        // density fallback is used.
        val tileDpi = if (surf != null) (minOf(w, h) * 0.34f).roundToInt().coerceIn(185, 260) else fallbackDpi
        // With ready false and no opt-in, nothing opens, and the tile shows the placeholder with
        // its Try again button.
        if (ready) {
            if (surf != null) CarApps.surface(ctx, "media", surf, w, h, tileDpi)
            CarApps.open(ctx, "media", app.packageName)
        } else if (optInMirror) {
            if (surf != null) CarMirror.surface(surf, w, h)
            CarMirror.open(ctx, app.packageName)
        }
    }

    // The lambda is rebuilt when ready changes. While not ready it leaves
    // CarEmbed.tileKeyboardBlocking untouched.
    val setKeyboard = remember(ready) {
        { if (ready) CarEmbed.tileKeyboardBlocking = readKeyboardShown(showKb) }
    }
    // Runs after each committed composition, so the blocking flag tracks the keyboard flag while
    // ready.
    SideEffect { setKeyboard() }

    // Releases keyboard blocking and both media areas when the tile leaves or the app changes, so
    // they are never left on.
    DisposableEffect(app.packageName, effect = EmbeddedAppMediaTileEffect)

    GlassCard(modifier) {
        Column(Modifier.fillMaxSize()) {
            // The back handler is remembered per opt-in state object. That object is itself
            // rebuilt per package, so each app gets a fresh handler.
            CarTileHeader(
                title = app.label,
                onBack = remember(optInMirrorState) { EmbeddedAppMediaTileBack(readyState, optInMirrorState) },
                onTitle = onChangeApp,
                kbOn = if (ready) showKb.value else null,
                onKb = remember { EmbeddedAppMediaTileToggleKb(showKb) },
                voiceOn = if (ready) voiceStatus != null else null,
                // Spoken words are typed into the app, followed by Enter.
                onVoice = EmbeddedAppMediaTileVoice(ctx, voiceStatusState, showKb),
                isExpanded = isExpanded,
                onToggleExpand = onToggleExpand,
                onClose = onCloseToControls
            )

            // The status line appears only while the keyboard is hidden, because the keyboard
            // preview shows the same status.
            voiceStatus?.let {
                if (!showKb.value) Box(
                    Modifier.fillMaxWidth().background(amni.accDim).padding(horizontal = 8.dp, vertical = 4.dp)
                ) {
                    Text("\uD83C\uDFA4 $it", color = amni.acc, fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }

            // This area fills the height under the header on a black background. Its position
            // listener receives the readiness and opt-in state holders.
            Box(
                Modifier
                    .weight(1f).fillMaxWidth().background(Color.Black)
                    .onGloballyPositioned(MediaTileAreaListener(readyState, optInMirrorState))
            ) {
                // The factory is remembered with the surface holder and fallback dpi, so the same
                // factory instance is kept across recompositions.
                AndroidView(
                    // Each texture gets one Surface, released when the texture goes or is replaced.
                    factory = remember { MediaTextureViewFactory(surfaceInfo, fallbackDpi) },
                    modifier = Modifier.fillMaxSize()
                )

                // touchReady is re-queried only when live changes, not on every recomposition.
                val touchOpen = remember(live) { CarMirror.touchReady() }
                // The touch prompt shows only on the mirror path: the mirror is live, CarApps is
                // not ready, and touch input is not yet available.
                if (!ready && live && !touchOpen) Box(
                    Modifier.align(Alignment.BottomCenter).padding(horizontal = 7.dp, vertical = 7.dp)
                        .clip(RoundedCornerShape(99.dp)).background(amni.acc)
                        .clickable { CarMirror.askTouch(ctx) }
                        .padding(horizontal = 17.dp, vertical = 7.dp)
                ) { Text("Turn on touch: on your phone, allow Amni-Drive in Accessibility",
                    color = amni.onAcc, fontSize = 13.sp, fontWeight = FontWeight.Bold) }

                // The placeholder covers the area only when neither path shows the app: CarApps is
                // not ready and the mirror is not live.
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
                    // Try again takes two steps. The first tap sets optInMirror, which is a key of
                    // the open effect above, so that effect reruns and opens the mirror because
                    // ready is false. Later taps reopen the mirror directly.
                    Box(
                        Modifier.clip(RoundedCornerShape(99.dp))
                            .background(amni.acc).clickable {
                                if (optInMirror) {
                                    CarMirror.open(ctx, app.packageName)
                                } else {
                                    optInMirror = true
                                }
                            }
                            .padding(horizontal = 21.dp, vertical = 11.dp)
                    ) { Text("Try again", color = amni.onAcc, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
                }

                // The keyboard is offered only on the CarApps path. Mirror sessions get neither
                // the keyboard nor, through the null header states, its toggle.
                if (showKb.value && ready) {
                    // The same remembered dismiss lambda serves the full-area backdrop tap and the
                    // keyboard's hide button.
                    val dismissKb = remember { { writeKeyboardShown(showKb, false) } }
                    Box(
                        Modifier.fillMaxSize().clickable(onClick = dismissKb),
                        contentAlignment = Alignment.BottomCenter
                    ) {
                        // Keys are typed straight into the app's focused field.
                        CarTouchKeyboard(
                            preview = typedPreview.value,
                            voiceStatus = voiceStatus,
                            onText = remember { TypedTextAction(typedPreview) },
                            onClear = remember { ClearAllAction(typedPreview) },
                            onEnter = remember { EnterAction(typedPreview, showKb) },
                            onVoice = remember { AppVoiceAction(ctx, voiceStatusState, showKb) },
                            onClose = dismissKb,
                            onBackspace = remember { BackspaceAction(typedPreview) },
                            placeholder = "Tap search field in ${app.label}, then type\u2026"
                        )
                    }
                }
            }
        }
    }
}

internal fun readKeyboardShown(state: MutableState<Boolean>): Boolean = state.value
internal fun writeKeyboardShown(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun readVideoSurface(state: MutableState<Triple<Surface?, Int, Int>>): Triple<Surface?, Int, Int> = state.value

private fun readVoiceStatus(state: MutableState<String>): String = state.value

/**
 * Starts speech recognition; partial results update the voice status, and a non-blank
 * final transcript is typed into the media app followed by Enter.
 */
/**
 * Starts speech recognition for a web app; partial results update the voice status, and a
 * non-blank final transcript is put in the page's field and submitted as a search.
 */
internal fun startWebVoice(
    context: Context,
    voiceStatus: MutableState<String?>,
    app: WebAppEntry,
    typedPreview: MutableState<String>,
    webRef: MutableState<WebView?>,
    showKb: MutableState<Boolean>,
) {
    // Web voice search. On a non-blank result the text becomes the preview and goes to
    // submitWebQuery, which trims it. The status shows "Searching “…”", which clears after 3.5s,
    // and the keyboard closes. A blank result changes nothing.
    VoiceSearch.listen(
        ctx = context,
        onStatus = { voiceStatus.value = it },
        onResult = { spoken ->
            if (!spoken.isNullOrBlank()) {
                typedPreview.value = spoken
                submitWebQuery(webRef.value, app, spoken)
                voiceStatus.value = "Searching “$spoken”"
                showKb.value = false
            }
        },
    )
}

/**
 * Voice for media-app tiles. A non-blank result is sent as text to the "media" slot and followed
 * by key code 66. The status then shows "Sent “…”" and the keyboard closes. Blank results are
 * ignored.
 */
internal fun startAppVoice(
    context: Context,
    voiceStatus: MutableState<String?>,
    showKb: MutableState<Boolean>,
) {
    VoiceSearch.listen(
        ctx = context,
        onStatus = { voiceStatus.value = it },
        onResult = { spoken ->
            if (!spoken.isNullOrBlank()) {
                CarApps.sendText("media", spoken)
                CarApps.sendKeyCode("media", 66)  // ENTER
                // "Sent" does not match an in-progress prefix, so the tile's status effect clears
                // it after 3.5 seconds.
                voiceStatus.value = "Sent “$spoken”"
                showKb.value = false
            }
        },
    )
}

/**
 * Tile that embeds a third-party web app in a WebView, with a header, a
 * status banner for voice and login messages, and on-screen keyboards that
 * type into the page.
 */
@Composable
fun EmbeddedWebMediaTile(
    app: WebAppEntry,
    modifier: Modifier,
    isExpanded: Boolean = false,
    fontScale: Float = 1f,
    onToggleExpand: (() -> Unit)? = null,
    onChangeApp: () -> Unit,
    onCloseToControls: () -> Unit,
) {
    val palette = LocalAmni.current
    val context = LocalContext.current
    // Holds the WebView once the factory creates it, so header actions, the keyboard and the voice
    // path all reach the same view. It is null before creation.
    val wv = remember { mutableStateOf<WebView?>(null) }
    // Keyed on the app id, so switching apps resets the header title to the app label until the
    // page reports its own title.
    val pageTitle = remember(app.id) { mutableStateOf<String?>(app.label) }
    val showKb = remember { mutableStateOf(false) }
    val typedPreview = remember { mutableStateOf("") }
    val voiceStatus = remember { mutableStateOf<String?>(null) }
    val loginBanner = remember { mutableStateOf<String?>(null) }
    val syncPulse by WebLoginActivity.syncPulse.collectAsState()
    // Starts at the current pulse, so a sync that happened before this tile appeared does not
    // trigger a reload.
    val seenSyncPulse = remember { mutableStateOf(syncPulse) }

    // A signed-in session was synced from the phone: flush the cookies and
    // reload the page so it picks the session up.
    LaunchedEffect(syncPulse) {
        // Only a positive pulse that differs from the last seen one counts. The seen value is
        // updated only inside this branch.
        if (syncPulse > 0L && syncPulse != seenSyncPulse.value) {
            seenSyncPulse.value = syncPulse
            // Cookies are flushed before the reload, and runCatching keeps a flush failure from
            // stopping the reload and the banner.
            runCatching { CookieManager.getInstance().flush() }
            wv.value?.reload()
            loginBanner.value = "✓ Signed-in session synced from phone"
        }
    }

    // Same self-clearing rule as the other tiles: in-progress statuses stay, and others clear
    // after 3.5s if unchanged.
    LaunchedEffect(voiceStatus.value) {
        val s = voiceStatus.value ?: return@LaunchedEffect
        // Statuses shown while listening or processing stay up; any other
        // one clears itself after a few seconds unless it changed meanwhile.
        if (s.startsWith("Listening") || s.startsWith("Hearing") || s.startsWith("Processing") || s.startsWith("“")) return@LaunchedEffect
        delay(3500)
        if (voiceStatus.value == s) voiceStatus.value = null
    }
    // The login banner clears itself after a few seconds too.
    LaunchedEffect(loginBanner.value) {
        // The effect is keyed on the banner text. Any new text restarts the 4-second timer, and
        // the banner is then cleared without comparing its text.
        if (loginBanner.value != null) {
            delay(4000)
            loginBanner.value = null
        }
    }
    DisposableEffect(Unit) { WebMediaDisposeResult(this, wv) }

    GlassCard(modifier = modifier) {
        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
            // Unlike the media tile, both toggles always show here. Opening the keyboard also asks
            // for native focus on the WebView.
            CarTileHeader(
                title = pageTitle.value ?: app.label,
                onBack = remember { WebBackAction(wv) },
                onTitle = onChangeApp,
                kbOn = showKb.value,
                onKb = {
                    showKb.value = !showKb.value
                    if (showKb.value) wv.value?.requestFocus()
                },
                voiceOn = voiceStatus.value != null,
                onVoice = WebVoiceAction(context, voiceStatus, app, typedPreview, webRef = wv, showKb = showKb),
                onSignIn = OpenLoginAction(context, app, webRef = wv, loginBanner = loginBanner),
                isExpanded = isExpanded,
                onToggleExpand = onToggleExpand,
                onClose = onCloseToControls,
            )
            // The voice status shows here while the keyboard is hidden;
            // otherwise the login banner does.
            val statusLine = voiceStatus.value?.takeIf { !showKb.value }?.let { "🎤 $it" }
                ?: loginBanner.value
            // Tapping the banner puts focus back on the page and dismisses it.
            if (statusLine != null) {
                // Tapping the status line makes the WebView focusable again, including in touch
                // mode, before asking for focus.
                Box(
                    modifier = Modifier.fillMaxWidth()
                        .background(palette.accDim)
                        .clickable {
                            wv.value?.setFocusable(true)
                            wv.value?.setFocusableInTouchMode(true)
                            wv.value?.requestFocus()
                            // A login banner asks for a tap to reload once signed in on the phone.
                            if (loginBanner.value != null) ReloadAndClearBanner(wv, loginBanner)()
                        }
                        .padding(horizontal = 11.dp, vertical = 7.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(statusLine, color = palette.acc, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 2)
                }
            }
            // Text zoom follows the font scale: a scale of 1.0 gives 118, 1.3 gives 153, 0.5 gives
            // 59 (raised to 100), and 1.5 gives 177 (capped at 170).
            val effScale = (fontScale * 118f).roundToInt().coerceIn(100, 170)
            Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // key(app.id) throws away the old view and runs the factory again when the app
                // changes, so each web app gets its own WebView. The update block only reapplies
                // text zoom.
                key(app.id) {
                AndroidView(
                    modifier = Modifier.fillMaxSize().background(Color.Black),
                    factory = CreateWebView(effScale, app, typedPreview, showKb, pageTitle, wv),
                    update = { view ->
                        // Re-apply the (possibly changed) font scale.
                        view.settings.textZoom = effScale
                    },
                )
                }
                // These values are read here so the spec below is built from the current keyboard
                // flag, preview and status on each recomposition.
                val keyboardInteractive = showKb.value
                val keyboardId = "web_media_${app.id}"
                // The preview is the whole text sent to the page. Backspace drops its last
                // character and rewrites the field through setWebInputValue, so on an empty
                // preview it writes an empty value.
                val keyboardPreview = typedPreview.value
                val keyboardStatus = voiceStatus.value
                // Returns whether the dash keyboard took over the input; if not,
                // the touch keyboard below is drawn over the page.
                val spec = DashKeyboardSpec(
                    id = keyboardId,
                    preview = keyboardPreview,
                    voiceStatus = keyboardStatus,
                    placeholder = "Search ${app.label} or type into field…",
                    enterLabel = "SEARCH ↵",
                    onText = remember { AppendKeyText(typedPreview, wv) },
                    onBackspace = {
                        typedPreview.value = typedPreview.value.dropLast(1)
                        setWebInputValue(wv.value, typedPreview.value)
                    },
                    onClear = remember { ClearTypedInputAction(typedPreview, wv) },
                    onEnter = {
                        val q = typedPreview.value
                        if (q.isNotBlank()) {
                            // A typed query goes straight to the app's results URL.
                            wv.value?.loadUrl(app.buildSearchUrl(q))
                            // Enter with text loads the app's search URL directly instead of
                            // submitting the DOM, then empties the preview. A blank preview goes
                            // to KeyboardSubmit instead.
                            typedPreview.value = ""; showKb.value = false   // navigated to real results — nothing to type into any more
                        } else {
                            // Nothing typed: submit the page's own field (Enter).
                            KeyboardSubmit(app, wv, typedPreview, showKb)()
                        }
                    },
                    onVoice = WebVoiceAction(context, voiceStatus, app, typedPreview, webRef = wv, showKb = showKb),
                    onClose = {
                        showKb.value = false
                    },
                )
                // The result is true whenever a dash host exists, and in that case the touch
                // fallback below is never drawn.
                val hasProxyField = BindDashKeyboard(keyboardInteractive, spec)
                val showKbVisible = showKb.value
                // The touch keyboard is drawn only when the keyboard is on and no host exists. Its
                // backdrop, drawn over the page, hides it when tapped.
                if (showKbVisible && !hasProxyField) {
                    // Tapping outside the keyboard hides it.
                    Box(
                        modifier = Modifier.fillMaxSize().clickable { showKb.value = false },
                        contentAlignment = Alignment.BottomCenter,
                    ) {
                        // Unlike the map tile, onAutoGo and isMapMode are not passed, so this
                        // keyboard has no GO key and its separator key types ".com".
                        CarTouchKeyboard(
                            preview = spec.preview,
                            voiceStatus = spec.voiceStatus,
                            onText = spec.onText,
                            onBackspace = spec.onBackspace,
                            onEnter = spec.onEnter,
                            onVoice = spec.onVoice,
                            onClose = spec.onClose,
                            placeholder = spec.placeholder,
                            enterLabel = spec.enterLabel,
                            onClear = spec.onClear,
                        )
                    }
                }
            } // end the WebView Box
        }
    }
}
