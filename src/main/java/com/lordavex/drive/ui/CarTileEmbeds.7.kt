package com.lordavex.drive.ui

import android.view.KeyEvent
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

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
    // Null until the AndroidView factory has run.
    val wv = remember { mutableStateOf<WebView?>(null) }
    // Keyed on app.id, so a different app starts from its own label rather than the previous
    // page's title.
    val pageTitle = remember(app.id) { mutableStateOf<String?>(app.label) }
    val showKb = remember { mutableStateOf(false) }
    val typedPreview = remember { mutableStateOf("") }
    val voiceStatus = remember { mutableStateOf<String?>(null) }
    val loginBanner = remember { mutableStateOf<String?>(null) }
    val syncPulse by WebLoginActivity.syncPulse.collectAsState()
    // Starts at the pulse value seen on first composition, so a sync that happened before this
    // tile appeared does not reload the page; only later pulses do.
    val seenSyncPulse = remember { mutableStateOf(syncPulse) }

    // A signed-in session was synced from the phone: flush the cookies and
    // reload the page so it picks the session up.
    LaunchedEffect(syncPulse) {
        // Zero means no sync has happened yet. Each pulse value is handled once, even if the
        // effect is launched again with it.
        if (syncPulse > 0L && syncPulse != seenSyncPulse.value) {
            seenSyncPulse.value = syncPulse
            // Cookies are flushed before the reload so the reloaded page sends the synced session.
            // A failed flush is swallowed so the reload still happens.
            runCatching { CookieManager.getInstance().flush() }
            wv.value?.reload()
            loginBanner.value = "✓ Signed-in session synced from phone"
        }
    }

    // Keyed on the status text, so a new status cancels the pending clear for the previous one.
    LaunchedEffect(voiceStatus.value) {
        val s = voiceStatus.value ?: return@LaunchedEffect
        // Statuses shown while listening or processing stay up; any other
        // one clears itself after a few seconds unless it changed meanwhile.
        if (s.startsWith("Listening") || s.startsWith("Hearing") || s.startsWith("Processing") || s.startsWith("“")) return@LaunchedEffect
        delay(3500)
        // The check keeps a newer status from being wiped if one arrived during the delay.
        if (voiceStatus.value == s) voiceStatus.value = null
    }
    // The login banner clears itself after a few seconds too.
    LaunchedEffect(loginBanner.value) {
        // Setting the banner to null relaunches this effect, which then does nothing. A new
        // message cancels the old countdown and starts a fresh 4 s one.
        if (loginBanner.value != null) {
            delay(4000)
            loginBanner.value = null
        }
    }
    DisposableEffect(Unit) {
        onDispose { wv.value?.destroy() }
    }

    GlassCard(modifier = modifier) {
        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
            CarTileHeader(
                label = pageTitle.value,
                onReload = { wv.value?.reload() },
                onChangeApp = onChangeApp,
                showKeyboard = showKb.value,
                onToggleKeyboard = {
                    showKb.value = !showKb.value
                    if (showKb.value) wv.value?.requestFocus()
                },
                voiceActive = voiceStatus.value != null,
                onVoice = {
                    onVoiceAction(context, voiceStatus, app, typedPreview, webRef = wv, showKb = showKb)
                },
                onOpenApp = {
                    openEmbeddedWebAppLogin(context, app, webRef = wv) { flash ->
                        loginBanner.value = flash
                    }
                },
                isExpanded = isExpanded,
                onToggleExpand = onToggleExpand,
                onCloseToControls = onCloseToControls,
            )
            // The voice status shows here while the keyboard is hidden;
            // otherwise the login banner does.
            val statusLine = voiceStatus.value?.takeIf { !showKb.value }?.let { "🎤 $it" }
                ?: loginBanner.value
            // Tapping the banner puts focus back on the page and dismisses it.
            if (statusLine != null) {
                Box(
                    modifier = Modifier.fillMaxWidth()
                        .background(palette.accDim)
                        .clickable {
                            // The view is made focusable first because requestFocus() does not
                            // move focus to a view that cannot take it.
                            wv.value?.setFocusable(true)
                            wv.value?.setFocusableInTouchMode(true)
                            wv.value?.requestFocus()
                            loginBanner.value = null
                        }
                        .padding(horizontal = 11.dp, vertical = 7.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(statusLine, color = palette.acc, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 2)
                }
            }
            // Maps the tile font scale to a WebView text zoom percentage, clamped to 100..170. For
            // example, 1.0 gives 118, 0.8 gives 94 which becomes 100, and 1.5 gives 177 which
            // becomes 170.
            val effScale = (fontScale * 118f).roundToInt().coerceIn(100, 170)
            // The weight lets the page fill whatever height is left below the header and banner.
            Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                AndroidView(
                    modifier = Modifier.fillMaxSize().background(Color.Black),
                    factory = { ctx ->
                        WebView(ctx).apply {
                            // Text zoom follows the tile's font scale.
                            settings.javaScriptEnabled = true
                            settings.domStorageEnabled = true
                            settings.databaseEnabled = true
                            settings.textZoom = effScale
                            // Lets page scripts start audio and video without a tap inside the
                            // page.
                            settings.mediaPlaybackRequiresUserGesture = false
                            isFocusable = true
                            isFocusableInTouchMode = true
                            webViewClient = object : WebViewClient() {
                                // This runs on every history update, reloads and in-page URL
                                // changes included, so typed text and the keyboard reset each
                                // time.
                                override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                                    super.doUpdateVisitedHistory(view, url, isReload)
                                    // A new page starts with nothing typed and the keyboard closed.
                                    typedPreview.value = ""
                                    showKb.value = false
                                }
                            }
                            webChromeClient = object : WebChromeClient() {
                                override fun onReceivedTitle(view: WebView?, title: String?) {
                                    // A null or blank page title falls back to the app label.
                                    pageTitle.value = title?.takeIf { it.isNotBlank() } ?: app.label
                                }
                            }
                            // The factory runs once per view, so the URL is loaded once and the
                            // reference is published only after the view is fully set up. Until
                            // then every wv.value?.… call does nothing.
                            loadUrl(app.url)
                            wv.value = this
                        }
                    },
                    update = { view ->
                        // Re-apply the (possibly changed) font scale.
                        view.settings.textZoom = effScale
                    },
                )
                val keyboardInteractive = showKb.value
                // The id is per app, so each embedded app gets its own keyboard binding.
                val keyboardId = "web_media_${app.id}"
                val keyboardPreview = typedPreview.value
                val keyboardStatus = voiceStatus.value
                // Returns whether the dash keyboard took over the input; if not,
                // the touch keyboard below is drawn over the page.
                val hasProxyField = BindDashKeyboard(
                    interactive = keyboardInteractive,
                    spec = DashKeyboardSpec(
                        keyboardId = keyboardId,
                        preview = keyboardPreview,
                        statusText = keyboardStatus,
                        placeholderText = "Search ${app.label} or type into field…",
                        submitKeyLabel = "SEARCH ↵",
                        onType = { c ->
                            typedPreview.value += c
                            wv.value?.requestFocus(); evalKey(wv.value, c)
                        },
                        onDelete = {
                            typedPreview.value = typedPreview.value.dropLast(1)
                            wv.value?.requestFocus(); evalKeyCode(wv.value, KeyEvent.KEYCODE_DEL)
                        },
                        onClear = {
                            typedPreview.value = ""; wv.value?.requestFocus()
                            wv.value?.evaluateJavascript(
                                "(function(){var a=document.activeElement;if(a&&a.value!==undefined){a.value='';a.dispatchEvent(new Event('input',{bubbles:true}));}})()",
                                null,
                            )
                        },
                        onSubmit = {
                            val q = typedPreview.value
                            val url = WebAppCatalog.buildSearchUrl(app.id, q)
                            if (url != null && q.isNotBlank()) {
                                // A query goes to the app's results URL only when the catalog has
                                // one for this app and the text is not blank. Otherwise Enter is
                                // sent to the focused field in the page.
                                wv.value?.loadUrl(url)
                                typedPreview.value = ""; showKb.value = false   // navigated to real results — nothing to type into any more
                                // Returns from the onSubmit lambda only, which skips the Enter
                                // fallback below.
                                return@DashKeyboardSpec
                            }
                            wv.value?.requestFocus(); evalKeyCode(wv.value, KeyEvent.KEYCODE_ENTER) // no known results URL — fall back to the literal Enter
                        },
                        onVoice = {
                            onVoiceAction(context, voiceStatus, app, typedPreview, webRef = wv, showKb = showKb)
                        },
                        onHide = {
                            showKb.value = false
                        },
                    ),
                )
                val showKbVisible = showKb.value
                // The touch keyboard is drawn only when the dash keyboard did not take the input,
                // so the two never show together.
                if (showKbVisible && !hasProxyField) {
                    // Tapping outside the keyboard hides it.
                    Box(
                        modifier = Modifier.fillMaxSize().clickable { showKb.value = false },
                        contentAlignment = Alignment.BottomCenter,
                    ) {
                        // These handlers mirror the dash keyboard's spec above. Any change to
                        // typing, submit or clear behaviour has to be made in both places.
                        CarTouchKeyboard(
                            preview = typedPreview.value,
                            status = voiceStatus.value,
                            onType = { c ->
                                typedPreview.value += c
                                wv.value?.requestFocus(); evalKey(wv.value, c)
                            },
                            onDelete = {
                                typedPreview.value = typedPreview.value.dropLast(1)
                                wv.value?.requestFocus(); evalKeyCode(wv.value, KeyEvent.KEYCODE_DEL)
                            },
                            onSubmit = {
                                val q = typedPreview.value
                                val url = WebAppCatalog.buildSearchUrl(app.id, q)
                                if (url != null && q.isNotBlank()) {
                                    wv.value?.loadUrl(url)
                                    typedPreview.value = ""; showKb.value = false
                                    return@CarTouchKeyboard
                                }
                                wv.value?.requestFocus(); evalKeyCode(wv.value, KeyEvent.KEYCODE_ENTER)
                            },
                            onVoice = {
                                onVoiceAction(context, voiceStatus, app, typedPreview, webRef = wv, showKb = showKb)
                            },
                            onHide = { showKb.value = false },
                            placeholderText = "Search ${app.label} or type into field…",
                            submitKeyLabel = "SEARCH ↵",
                            onClear = {
                                typedPreview.value = ""; wv.value?.requestFocus()
                                wv.value?.evaluateJavascript(
                                    "(function(){var a=document.activeElement;if(a&&a.value!==undefined){a.value='';a.dispatchEvent(new Event('input',{bubbles:true}));}})()",
                                    null,
                                )
                            },
                        )
                    }
                }
            } // end the WebView Box
        }
    }
}
