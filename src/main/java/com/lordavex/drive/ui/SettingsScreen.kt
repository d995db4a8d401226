package com.lordavex.drive.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordavex.drive.config.ConfigStore
import com.lordavex.drive.update.OtaUpdater

/** Pages listed without ADVANCED; the others appear once ADVANCED is on. */
internal val PRIMARY_SETTINGS_PAGES = setOf(
    SettingsPage.LOOKS, SettingsPage.AMNI_MAP, SettingsPage.UPDATES,
    SettingsPage.NAV, SettingsPage.AUTO, SettingsPage.ABOUT,
)

/**
 * The settings screen: the page list ([SettingsNavList]) beside the open page's pane
 * ([SettingsScreenPane]); on a narrow screen one of the two fills it ([PaneOrNavContent]).
 * [explicitTab] (the caller named a page) opens that page's pane at once.
 */
@Composable
fun SettingsScreen(
    store: ConfigStore,
    themes: ThemeStore,
    theme: UiTheme,
    initialTab: SettingsPage,
    explicitTab: Boolean,
    onBack: () -> Unit,
) {
    val ctx = LocalContext.current
    val p = LocalAmni.current
    val ota = OtaUpdater.state.collectAsState()
    LaunchedEffect(Unit) { AmniMapStudio.ensureLoaded(ctx) }
    val mapPrefs by AmniMapStudio.prefs.collectAsState()
    // A page outside the primary set shows only with ADVANCED on.
    val advanced = remember { mutableStateOf(initialTab !in PRIMARY_SETTINGS_PAGES) }
    val page = remember { mutableStateOf(initialTab) }
    BoxWithConstraints(Modifier.fillMaxSize().background(p.bg).windowInsetsPadding(WindowInsets.safeDrawing)) {
        val compact = maxWidth < 600.dp
        val paneOpen = remember { mutableStateOf(explicitTab) }
        val pane = @Composable { SettingsScreenPane(compact, store, themes, theme, page.value, ctx, mapPrefs, p) }
        val navList = @Composable {
            SettingsNavList(p, PRIMARY_SETTINGS_PAGES, advanced, compact, page, paneOpen, ota)
        }
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // On a narrow screen BACK first closes an open pane and returns to the list.
                PaneLink("‹ BACK") { if (compact && paneOpen.value) paneOpen.value = false else onBack() }
                Text(
                    if (compact && paneOpen.value) page.value.title else "SETTINGS",
                    color = p.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace, letterSpacing = 1.sp,
                )
            }
            if (compact) {
                Box(Modifier.fillMaxSize()) { PaneOrNavContent(pane, navList, paneOpen) }
            } else {
                Row(Modifier.fillMaxSize()) {
                    Box(Modifier.width(260.dp).fillMaxHeight()) { navList() }
                    Box(Modifier.weight(1f).fillMaxHeight()) { pane() }
                }
            }
        }
    }
}
