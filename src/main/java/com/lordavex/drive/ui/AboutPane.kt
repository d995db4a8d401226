/*
 * Builds the about page as a column of pane rows, where each button either starts an activity or
 * launches a coroutine. Activity starts go through the shared open lambda, so every one gets the
 * new-task flag and the same failure handling. The bug report runs in this composition's coroutine
 * scope.
 */
package com.lordavex.drive.ui

import android.content.Intent
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.lordavex.drive.helium.AboutBugReport
import kotlinx.coroutines.launch

/** ABOUT & LOGS page: version, setup guide, bug report, tutorial, default launcher and credits. */
@Composable
fun AboutPane() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // runCatching drops any exception from startActivity, such as no activity matching the intent,
    // so a bad target makes the tap do nothing. The trailing Unit gives the lambda the type
    // (Intent) -> Unit.
    val open = { i: Intent -> runCatching { ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }; Unit }
    PaneHeader("About")
    PaneInfo(
        "Amni-Drive v1.16.10 (build 115)",
        "USB and wireless car dash with the Amni-Map 3D map, your phone's music apps, car speaker audio, and private bug reports.",
        null,
    )
    PaneButton("Setup guide", "Walk through setup and connecting again.", "OPEN") {
        open(Intent(ctx, SetupActivity::class.java))
    }
    // The scope comes from rememberCoroutineScope and is cancelled when this page leaves the
    // composition, taking any report still running with it.
    PaneButton("Report a bug", "Sends a log with personal data removed.", "REPORT") { scope.launch { AboutBugReport(ctx)() } }
    PaneButton("Tutorial", "Shows the dashboard walkthrough again.", "OPEN") {
        // CLEAR_TOP, together with the new-task flag added by open, finds an existing instance of
        // that activity and closes the activities above it, rather than stacking a second copy.
        open(Intent().setClassName(ctx, "com.lordavex.drive.MainActivity").putExtra("amni_open_tutorial", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
    }
    PaneButton("Set as default launcher", "For a dedicated head unit or tablet.", "SET") { open(Intent(Settings.ACTION_HOME_SETTINGS)) }
    PaneNote("Bug reports remove GPS coordinates, searches, addresses, tokens, device addresses and personal data before sending.")
    PaneNote("Map data (c) OpenStreetMap contributors. Tiles OpenFreeMap and Esri. Routing OSRM. Weather Open-Meteo. vendor.example")
}
