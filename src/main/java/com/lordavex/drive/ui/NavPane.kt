/*
 * Shows navigation and messaging toggles backed by ConfigStore. Until the config flow first emits,
 * the toggles show DriveConfig() defaults. Each switch launches its suspend update in the pane's
 * coroutine scope. A toggle changes state once the store emits the new config, since it shows cfg
 * and not local state.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import com.lordavex.drive.config.ConfigStore
import com.lordavex.drive.config.DriveConfig
import kotlinx.coroutines.launch

/** NAVIGATION page: voice prompts, message banner and full screen of the [ConfigStore]. */
@Composable
fun NavPane(store: ConfigStore) {
    val scope = rememberCoroutineScope()
    val cfg by store.config.collectAsState(initial = DriveConfig())
    PaneHeader("Navigation")
    PaneToggle("Voice guidance", "Spoken turn-by-turn directions. Music gets quieter while it speaks.", cfg.voiceNav) { on ->
        scope.launch { updateVoiceNav(store, on) }
    }
    PaneToggle("Message banner", "New texts show the sender and app on the dash with a READ button.", cfg.msgBanner) { on ->
        scope.launch { updateMsgBanner(store, on) }
    }
    PaneToggle("Read messages aloud", "Speaks new messages without a tap.", cfg.msgAutoRead) { on ->
        scope.launch { updateMsgAutoRead(store, on) }
    }
    PaneToggle(
        "Full screen",
        "Hides Android's status and navigation bars while driving. Swipe from an edge to see them.",
        cfg.huFullscreen,
    ) { on -> scope.launch { updateHuFullscreen(store, on) } }
    PaneNote("Rerouting is always on: if you drift 60 m (200 ft) off the route for 3 GPS fixes, a fresh route is pulled.")
}
