/*
 * Draws a five-step first-run setup wizard for the in-car shell and writes every choice straight
 * into the theme and config stores. A single step index picks which body a `when` shows. The
 * progress segments, BACK, NEXT and SKIP of the guide page (OnboardingWizardContent) are the only
 * things that change that index or end the flow. Pickers call ThemeStore setters in coroutines on the composition scope, and the
 * UiTheme passed back in redraws the selection. A counter is bumped on lifecycle resume, on
 * permission results and on Recheck. It keys the status checks so they run again after the user
 * comes back from system settings. Every exit path sets ConfigStore.setOnboardingCompleted(true)
 * before onFinish.
 */
package com.lordavex.drive.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lordavex.drive.R
import com.lordavex.drive.config.ConfigStore
import com.lordavex.drive.launcher.CarEmbed
import com.lordavex.drive.media.MediaBrowserHub
import com.lordavex.drive.media.MediaSessionBridge
import com.lordavex.drive.update.OtaUpdater
import com.lordavex.drive.wire.AaAudioStreamer
import com.lordavex.drive.wire.AaCertStore
import com.lordavex.drive.wire.WirelessAaService
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * First-run guided wizard: five skippable steps covering display & theme,
 * Amni-Map install, permissions, sign-in carry-over & car audio, and
 * connecting the phone.
 */
@Composable
fun OnboardingWizard(
    theme: UiTheme,
    themeStore: ThemeStore,
    configStore: ConfigStore,
    onFinish: () -> Unit,
) {
    // Every colour in the wizard comes from this composition-local palette, so a colour-mode or
    // accent change made below recolours the whole screen on the next recomposition.
    val palette = LocalAmni.current
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // This scope is tied to the composition. Theme writes launched from click handlers run here
    // and are cancelled if the wizard leaves composition while they are still running.
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current

    // Current step index into `steps`, from 0 to 4. The progress segments set it directly. BACK
    // only moves it down while it is above 0 and NEXT only moves it up while it is below
    // steps.lastIndex, so it stays in range.
    val step = remember { mutableIntStateOf(0) }

    // Re-evaluate every time the wizard becomes visible (lifecycle RESUME) so
    // the status lines stay accurate after the user toggles settings in
    // another app and comes back.
    val refreshTick = remember { mutableIntStateOf(0) }
    // The OTA state is collected only while the lifecycle is at least STARTED. Three of its fields
    // are used: `apps` keys the map-install check, `bundledApkOk` picks the step-2 message and
    // button, and `lastCheckedMs` decides whether the first launch runs an update check.
    val otaState = OtaUpdater.state.collectAsStateWithLifecycle()
    val ota by otaState
    val audioArmedState = AaAudioStreamer.armed.collectAsStateWithLifecycle()
    // Wireless state, shown on the guide's connection page (step 5).
    val waaState = WirelessAaService.state.collectAsStateWithLifecycle()
    val certStatusState = remember { mutableStateOf(AaCertStore.status(context)) }
    var certStatus by certStatusState
    val certBusyState = remember { mutableStateOf(false) }
    // Keyed on the lifecycle owner, so the observer is attached again if the owner changes.
    // onDispose removes it, so a disposed wizard never keeps reacting to resumes.
    DisposableEffect(lifecycleOwner) {
        // A newly added lifecycle observer is brought up to the owner's current state. If the
        // screen is already resumed when this registers, ON_RESUME fires once straight away, so
        // the counter is bumped and installed apps are refreshed on entry as well as on every
        // later return.
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) {
                // Each increment invalidates every remember block keyed on refreshTick, and the
                // status checks below are recomputed on the next composition.
                refreshTick.intValue++
                OtaUpdater.refreshInstalled(context)
                // Called on every resume, so the media bridge is (re)started whenever the user
                // returns, for example after granting media access in system settings.
                MediaSessionBridge.ensureStarted(context)
                certStatus = AaCertStore.status(context)
            }
        }
        // Registration happens inside the effect so that it is paired with the removal in
        // onDispose.
        lifecycleOwner.lifecycle.addObserver(obs)
        // Removing the observer here is what bounds its lifetime to the wizard's time in
        // composition.
        onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
    }
    // First-run calibration (once): a tall/narrow (portrait) display gets
    // the bottom dock + a slightly larger scale so the kiosk isn't stranded
    // in the far corner and tiles read at arm's length — the scale is only
    // bumped when it is still at its default.
    val calCtx = context
    // Keyed on Unit, so this body runs once each time the wizard enters composition. The
    // preference flag below makes the calibration part run only once per app data, while the OTA
    // refresh and the first-check test run on every entry.
    LaunchedEffect(Unit) {
        // The flag lives in its own private preferences file, apart from ThemeStore and
        // ConfigStore, so clearing those stores does not re-arm the calibration.
        val calPrefs = calCtx.getSharedPreferences("amni_onboard_cal", Context.MODE_PRIVATE)
        // The flag is written before any theme change is made. Even if this coroutine is cancelled
        // partway through, the calibration will not run a second time. `apply` commits
        // asynchronously.
        if (!calPrefs.getBoolean("calibrated_v13", false)) {
            calPrefs.edit().putBoolean("calibrated_v13", true).apply()
            // Uses the configuration captured at first composition, so the orientation test
            // reflects the screen as it was when the wizard opened.
            val cfg = configuration
            // Portrait test with a 15% margin. A 600×1024 dp screen passes, since 1024 > 690. A
            // 1280×720 screen fails. An almost-square 800×900 screen also fails, since 900 < 920,
            // and keeps its current dock.
            if (cfg.screenHeightDp > cfg.screenWidthDp * 1.15f) {
                // 1 = bottom dock
                themeStore.setDockPosition(1)
                // Treats anything within 0.02 of 1.0 as the untouched default. A scale of 1.01 is
                // raised to 1.08. A scale of 1.10 or 0.90 that the user already chose is left
                // alone.
                if (abs(theme.fontScale - 1.0f) < 0.02f) {
                    themeStore.setFontScale(1.08f)
                }
            }
        }
        // Runs on every entry, not only on first calibration, so the installed-app list that
        // `mapInstalled` depends on is fresh before step 2 is shown.
        OtaUpdater.refreshInstalled(calCtx)
        // Run a first update check if none has happened yet.
        if (ota.lastCheckedMs == 0L) OtaUpdater.checkForUpdates(calCtx, true)
    }

    // Runtime permission launcher; any result re-evaluates the status checks.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { _: Map<String, Boolean> -> refreshTick.intValue++ }

    // Status checks, re-read whenever refreshTick changes.
    val locationGranted = remember(refreshTick.intValue) {
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
    }
    val micGranted = remember(refreshTick.intValue) {
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
    }
    val overlayOk = remember(refreshTick.intValue) { Settings.canDrawOverlays(context) }
    val mediaAccessOk = remember(refreshTick.intValue) { MediaSessionBridge.hasAccess(context) }
    // Keyed on both the counter and the OTA app list, so the check reruns when the user taps
    // Recheck, returns to the app, or when OtaUpdater publishes a changed app list after an
    // install.
    val mapInstalled = remember(refreshTick.intValue, ota.apps) { CarEmbed.supports(context, "com.amniscient.map") }
    val gearheadEnabled = remember(refreshTick.intValue) {
        runCatching {
            context.packageManager.getApplicationInfo("com.google.android.projection.gearhead", 0).enabled
        }.getOrNull()
    }
    val audioApps = remember(refreshTick.intValue) {
        MediaBrowserHub.discoverInstalledAudioPackages(context).mapNotNull { pkg ->
            runCatching {
                val info = context.packageManager.getApplicationInfo(pkg, 0)
                context.packageManager.getApplicationLabel(info).toString() to pkg
            }.getOrNull()
        }
    }

    // The size of this list sets the footer count, the number of header chips and the last-step
    // test. Its order must match the branches 0..4 of the `when` below.
    val steps = listOf(
        "1 · DISPLAY, THEME & UI SCALE",
        "2 · INSTALL AMNI-MAP 3D",
        "3 · PERMISSIONS & USB CLAIM",
        "4 · SIGN-IN CARRY-OVER & CAR AUDIO",
        "5 · PLUG IN OR CONNECT WIRELESS",
    )

    // Narrow screens get tighter outer padding.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(palette.bg)
            .safeScreen()
            .padding(if (configuration.screenWidthDp < 400) 8.dp else 14.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        // A short available height (under 520 dp, e.g. a 480 dp-tall strip) tightens both the card
        // padding and the spacing between rows.
        val isCompact = maxHeight < 520.dp
        // One scroll state for the whole card, so long steps such as step 1 scroll as a single
        // column inside the fixed-height glass card.
        val scroll = rememberScrollState()
        // The pages below carry what the setup guide's own pages lack (drum face, rotation,
        // accent, UI-scale preview, Firestick pairing, media access, carry-over, mirror policy,
        // full-screen nav); the guide draws the page for each step under its own header.
        val extras: @Composable (Int) -> Unit = { page ->
                    // — Step body —
                    Column(
                        Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(if (isCompact) 10.dp else 14.dp),
                    ) {
                        // Used as a statement with no else branch. Only 0..4 draw a body, which
                        // matches the range the step index is kept in.
                        when (page) {
                            // Display step: every picker reads the current UiTheme for its selection
                            // and writes through a ThemeStore setter, so the preview at the top
                            // updates as soon as the store emits.
                            0 -> {
                                // ── Display, theme & UI scale ─────────────────────────
                                Text("Make your shell legible from a parked-car distance.", color = palette.soft, fontSize = 13.sp)

                                // The guide page above already shows the live preview of layout and dock.

                                // Layout

                                FieldLabel("Hero layout")
                                // Four equal-weight boxes share the row width, so on narrow screens
                                // the labels are cut with an ellipsis instead of wrapping.
                                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                    // Only these four layouts are offered here. The stored value is
                                    // the TileLayout itself, compared by equality to mark the selected
                                    // box.
                                    listOf(TileLayout.AUTO, TileLayout.SOLAR_ORBIT, TileLayout.HORIZON_DIALS, TileLayout.BALANCED).forEach { l ->
                                        val sel = theme.tileLayout == l
                                        Box(
                                            Modifier.weight(1f).clip(RoundedCornerShape(10.dp))
                                                .background(if (sel) palette.accDim else palette.panel2)
                                                .border(1.dp, if (sel) palette.acc else palette.hairline, RoundedCornerShape(10.dp))
                                                .clickable { scope.launch { themeStore.setTileLayout(l) } }
                                                .padding(horizontal = 10.dp, vertical = 8.dp),
                                        ) {
                                            // The label is upper-cased and kept to one line, so every
                                            // box in the row has the same height.
                                            Text(l.label.uppercase(), color = if (sel) palette.acc else palette.ink, fontSize = 9.5.sp, fontWeight = FontWeight.ExtraBold, fontFamily = FontFamily.Monospace, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                        }
                                    }
                                }

                                FieldLabel("Helium Drum · Type")
                                // The stored drum face is the list index: 0 to 3 in this order.
                                // Reordering this list changes which face an existing stored value
                                // selects.
                                val drum = listOf("MAP", "AA / Flux", "AMP", "MICA")
                                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                    // Like the layout row: equal weights, with the selected face
                                    // filled and outlined in the accent colour.
                                    drum.forEachIndexed { i, label ->
                                        val sel = theme.drumFace == i
                                        val thisFace = i
                                        Box(
                                            Modifier.weight(1f).clip(RoundedCornerShape(10.dp))
                                                .background(if (sel) palette.accDim else palette.panel2)
                                                .border(1.dp, if (sel) palette.acc else palette.hairline, RoundedCornerShape(10.dp))
                                                .clickable { scope.launch { themeStore.setDrumFace(thisFace) } }
                                                .padding(horizontal = 8.dp, vertical = 10.dp),
                                            contentAlignment = Alignment.Center,
                                        ) {
                                            // Drum labels are shown as written, without the
                                            // upper-casing used by the layout boxes.
                                            Text(label, color = if (sel) palette.acc else palette.ink, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                                        }
                                    }
                                }

                                // Portrait displays also get the rotation picker.
                                val displayStartsPortrait = configuration.screenHeightDp > configuration.screenWidthDp * 1.01f

                                // Same 0/1/2 dock indexing as the first-run calibration and the
                                // preview badge.
                                FieldLabel("Nav dock location")
                                ChipRow {
                                    // The chip's position in the list is the value stored, so LEFT is
                                    // 0, BOTTOM is 1 and RIGHT is 2.
                                    listOf("LEFT", "BOTTOM", "RIGHT").forEachIndexed { pos, label ->
                                        WizardChip(label, selected = theme.dockPosition == pos) {
                                            scope.launch { themeStore.setDockPosition(pos) }
                                        }
                                    }
                                }
                                // The hint follows the current screen shape, not the stored dock, so
                                // it stays the same whatever dock is chosen.
                                Text(
                                    if (displayStartsPortrait) {
                                        "Portrait displays default to the bottom dock so your thumbs reach it — switch here any time."
                                    } else {
                                        "Landscape keeps the rail on the left by default; use bottom only if you like the widescreen feel."
                                    },
                                    color = palette.dim, fontSize = 11.sp,
                                )

                                // This test uses a 1% margin, looser than the 15% calibration test. An
                                // 800×820 dp screen shows the rotation picker (820 > 808) but did not
                                // get the bottom dock at calibration (820 < 920).
                                if (displayStartsPortrait) {
                                    FieldLabel("Screen angle / rotation")
                                    // The stored value is the degree number. Labels with ↻ mark the
                                    // 180° and 270° settings.
                                    val angs = listOf(0 to "PORTRAIT", 90 to "LANDSCAPE", 180 to "PORTRAIT ↻", 270 to "LANDSCAPE ↻")
                                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                        // The box whose degrees equal the stored rotation is
                                        // highlighted. Tapping any box writes its degrees.
                                        angs.forEach { (deg, label) ->
                                            val on = theme.displayRotationDeg == deg
                                            Box(
                                                Modifier.weight(1f).clip(RoundedCornerShape(10.dp))
                                                    .background(if (on) palette.accDim else palette.panel2)
                                                    .border(1.dp, if (on) palette.acc else palette.hairline, RoundedCornerShape(10.dp))
                                                    .clickable { scope.launch { themeStore.setDisplayRotationDeg(deg) } }
                                                    .padding(vertical = 10.dp)
                                                    .semantics { contentDescription = if (on) "$label selected" else "Set display angle $label" },
                                                contentAlignment = Alignment.Center,
                                            ) {
                                                // The smallest text in the step, so four upper-case
                                                // labels fit in equal-width boxes.
                                                Text(
                                                    label,
                                                    color = if (on) palette.acc else palette.ink,
                                                    fontSize = 8.5.sp,
                                                    fontWeight = FontWeight.ExtraBold,
                                                    fontFamily = FontFamily.Monospace,
                                                )
                                            }
                                        }
                                    }
                                    // Shown only together with the rotation picker.
                                    Text("Default for vertical car screens. Fix the body angle first; rotation only changes how the app fills it.", color = palette.dim, fontSize = 11.sp)
                                }

                                // Each pair is a preset name and its swatch colour. The colour is what
                                // gets stored (as ARGB); the name labels the swatch for accessibility.
                                val accentPresets = listOf(
                                    "electric" to Color(0xFF5FE7FF),
                                    "phosphor" to Color(0xFF8CDD91),
                                    "amber" to Color(0xFFF8BD5F),
                                    "infrared" to Color(0xFFFF8056),
                                    "haze" to Color(0xFFF47BB8),
                                    "ivory" to Color(0xFFC9CDD8),
                                )
                                // A stored accent that matches no swatch (or none) ticks none.
                                // The swatch row has no text labels. Each box carries a semantics
                                // description with its preset name instead.
                                FieldLabel("Accent color")
                                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                    // Despite the name `hex`, the first element is the preset name;
                                    // setAccent receives the swatch colour as an ARGB Long.
                                    accentPresets.forEach { (hex, col) ->
                                        val argb = col.toArgb().toLong() and 0xFFFFFFFFL
                                        val on = theme.accent == argb
                                        Box(
                                            Modifier.weight(1f).height(34.dp)
                                                .clip(RoundedCornerShape(8.dp))
                                                .background(col)
                                                .border(if (on) 2.dp else 1.dp, if (on) Color.White else palette.hairline, RoundedCornerShape(8.dp))
                                                .clickable { scope.launch { themeStore.setAccent(argb) } }
                                                .semantics { contentDescription = "$hex accent" },
                                            contentAlignment = Alignment.Center,
                                        ) {
                                            // The check mark is drawn only on the selected swatch,
                                            // always in black, on top of the swatch colour.
                                            if (on) Icon(Icons.Rounded.Check, contentDescription = null, tint = Color.Black, modifier = Modifier.size(16.dp))
                                        }
                                    }
                                }

                                // Its onOpenSettings callback ends onboarding the same way FINISH
                                // does: it marks it complete, then calls onFinish.
                                UiScalePreviewWizard(themeStore, onOpenSettings = { scope.launch { configStore.setOnboardingCompleted(true); onFinish() } })
                            }

                            // Map-install step: the status line and buttons come from `mapInstalled`
                            // and the OTA state's bundledApkOk, which is a nullable Boolean.
                            1 -> {
                                StepTitle("Install Amni-Map")
                                WizardPara("Amni-Map is the app that fills the big embedded MAP tile. It's a different app from this one — install it first, then come back and it stays embedded.")
                                Box(
                                    Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                                        .background(palette.panel2).border(1.dp, palette.hairline, RoundedCornerShape(10.dp))
                                        .padding(12.dp),
                                ) {
                                    // Status text first, then the two action buttons beneath it.
                                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                        // Prefix placed before the installed and not-installed
                                        // messages.
                                        val bar = "|"
                                        Text(
                                            text = when {
                                                // Cases are tried in order, so an installed map wins
                                                // whatever the bundled-APK state is. A null
                                                // bundledApkOk shows the checking message, true offers
                                                // the bundled install, and false falls through to the
                                                // not-installed text.
                                                mapInstalled -> "$bar ✓ Amni-Map is installed — tap the embedded MAP tile to launch it."
                                                ota.bundledApkOk == null -> "…checking the bundled Amni-Map APK"
                                                ota.bundledApkOk == true -> "Install the bundled Amni-Map APK below, then return here — Recheck confirms it."
                                                else -> "$bar Not installed yet. Install the Amni-Map APK, then return here — Recheck confirms it."
                                            },
                                            color = when {
                                                // Green when installed, accent when a bundled APK is
                                                // ready, amber for both the checking and not-available
                                                // cases.
                                                mapInstalled -> Color(0xFF7BD88F)
                                                ota.bundledApkOk == true -> palette.acc
                                                else -> palette.gold
                                            },
                                            fontSize = 12.sp, fontWeight = FontWeight.Medium,
                                        )
                                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                            // Only an explicit true counts. Null (still checking) and
                                            // false both give the neutral styling and the "Check for"
                                            // label.
                                            val bundledOk = ota.bundledApkOk == true
                                            // Whichever label is shown, the tap runs the same forced
                                            // OtaUpdater.checkForUpdates call.
                                            Box(
                                                Modifier.clip(RoundedCornerShape(8.dp)).background(if (bundledOk) palette.accDim else palette.panel2)
                                                    .border(1.dp, if (bundledOk) palette.acc else palette.hairline, RoundedCornerShape(8.dp))
                                                    .clickable { scope.launch { OtaUpdater.checkForUpdates(context, true) } }
                                                    .padding(horizontal = 12.dp, vertical = 7.dp),
                                            ) { Text(if (bundledOk) "Install bundled Amni-Map" else "Check for bundled Amni-Map", color = if (bundledOk) palette.acc else palette.ink, fontSize = 10.5.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace) }
                                            // Recheck only bumps the counter, which reruns the
                                            // `mapInstalled` check on the next composition.
                                            Box(
                                                Modifier.clip(RoundedCornerShape(8.dp)).background(palette.panel2)
                                                    .border(1.dp, palette.hairline, RoundedCornerShape(8.dp))
                                                    .clickable { refreshTick.intValue++ }
                                                    .padding(horizontal = 12.dp, vertical = 7.dp),
                                            ) { Text("Recheck", color = palette.ink, fontSize = 10.5.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace) }
                                        }
                                    }
                                }
                                // Footnote shown under the status box whatever the install state is.
                                Text("The launcher only LISTS it when installed; until then the MAP tile just shows its setup view here.", color = palette.dim, fontSize = 10.9.sp, fontStyle = FontStyle.Italic)
                            }

                            // Permissions step: each row reads its granted state directly during
                            // composition. A permission result or a resume bumps refreshTick, which
                            // recomposes this body, and the rows pick up the new state.
                            2 -> {
                                // Step title for the runtime-permission rows below.
                                StepTitle("Grant runtime access")
                                WizardPara("Android asks for these one at a time so Split-mode co-op can use your real mic and GPS when the DSP or map isn't on the box. Drive-at-a-glance cards never need a permission — they only grant when you tap them.")
                                // The permission rows themselves are the checklist on the guide's page above.
                                // Shown at the end of this step, after the checklist.
                                FirestickPairingCard(context)
                            }

                            // Media step: media-session access, a carry-over switch, a static list of
                            // suggested libraries and two shortcuts into system settings.
                            3 -> {
                                StepTitle("Media, DAB+ & google carry-over")
                                // Compares the running SDK with LOLLIPOP, so the media-access row is
                                // hidden only on older platform levels.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    // Opens the access settings, then bumps the counter. The granted
                                    // state is read again on recomposition and once more on resume.
                                    PermissionRow(
                                        title = "Media session access",
                                        desc = "Lets the app steer your music apps from the Audio tile — previous, play, next controls, and meta readouts. Only this grant unlocks the world's music apps at scale.",
                                        ok = MediaSessionBridge.hasAccess(context),
                                        buttonLabel = "Grant",
                                        onClick = { MediaSessionBridge.requestAccess(context); refreshTick.intValue++ },
                                    )
                                }
                                WizardPara("AA carry-over: keep Android Auto off until the native Wi‑Fi projection host lands. Google-dependent cards will stay grayed so mock telemetry never looks real. YouTube / YouTube Music carry-over lives closer to Sources & Setup later (same rule: surface only what you use).")

                                // Label for the carry-over switch below.
                                FieldLabel("Google-repo carry-over")
                                // The switch shows the stored flag and writes the new value through
                                // ThemeStore. It flips only after the store emits the updated theme.
                                Switch(
                                    checked = theme.googleCarryOverEnabled,
                                    onCheckedChange = { scope.launch { themeStore.setGoogleCarryOverEnabled(it) } },
                                    colors = SwitchDefaults.colors(checkedTrackColor = palette.acc),
                                )
                                // The caption follows the stored flag, not the switch's pending
                                // position.
                                Text(if (theme.googleCarryOverEnabled) "Enabled (mock skins while the transport is unclaimed)." else "Off — no Google tile is rendered even if the package exists.", color = palette.dim, fontSize = 11.sp)
                                Text("Recommended SDKs when wiring the real vehicle link (not required to run this shell today):", color = palette.dim, fontSize = 10.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Black, letterSpacing = 1.2.sp)
                                // Fixed text bullets with no actions attached.
                                listOf(
                                    "Android Auto projection / messenger host — official AA transport",
                                    "androidx.mediarouter:mediarouter — cast media to the head unit",
                                    "androidx.webkit:webkit — WebView / Custom Tabs for plain web video",
                                ).forEach { line ->
                                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                        // RoundedCornerShape(50) means a 50% corner radius, which
                                        // turns the 4 dp box into a round bullet dot.
                                        Box(Modifier.size(4.dp).clip(RoundedCornerShape(50)).background(palette.acc))
                                        Text(line, color = palette.ink, fontSize = 11.5.sp)
                                    }
                                }

                                // Two shortcut boxes that open system settings screens. Both add
                                // FLAG_ACTIVITY_NEW_TASK to their intents.
                                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    // Opens the accessibility settings screen.
                                    Box(Modifier.clip(RoundedCornerShape(8.dp)).background(palette.panel2).border(1.dp, palette.hairline, RoundedCornerShape(8.dp)).clickable { context.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.padding(horizontal = 12.dp, vertical = 8.dp)) { Text("Accessibility· screen read / gestures", color = palette.ink, fontSize = 10.5.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold) }
                                    // Opens the notification-listener access screen.
                                    Box(Modifier.clip(RoundedCornerShape(8.dp)).background(palette.panel2).border(1.dp, palette.hairline, RoundedCornerShape(8.dp)).clickable { context.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.padding(horizontal = 12.dp, vertical = 8.dp)) { Text("Notification access", color = palette.ink, fontSize = 10.5.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold) }
                                }
                            }

                            // Phone-projection step: an information card, a mirror toggle whose form
                            // depends on width and font scale, the full-screen navigation flag, and
                            // fixed explanatory text.
                            4 -> {
                                StepTitle("Phone for AA · audio or video · Tink")
                                // ok = false keeps the card in its neutral style. The button starts
                                // the accessibility settings only on API level R or newer. On older
                                // levels, tapping it does nothing.
                                WizardActionCard(
                                    title = "Android Auto / MirrorLink — not a built-in shell app",
                                    subtitle = "Official projection is not exposed as a sideloadable Wi-Fi module in this build. Keep the AA carry-over switch off here; when the native host ships, we will add one wireless cert flow — no repeated sealed trials on every cast.",
                                    ok = false,
                                    buttonLabel = "About · settings",
                                    onClick = {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                            context.startActivity(
                                                Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                            )
                                        }
                                    },
                                )
                                // Narrow or large-font screens stack the mirror toggle.
                                val projNarrow = configuration.screenWidthDp < 460
                                // Switches to the chip form when the screen is under 460 dp wide or
                                // the font scale is at least 1.34. For example, 480 dp at 1.2 keeps
                                // the row, while 480 dp at 1.4 stacks.
                                val toggleVertical = projNarrow || LocalDensity.current.fontScale >= 1.34f
                                // The stored "trackCar" flag, which every control below writes; until it
                                // is first written, aaActiveFromStatus on the AA status override decides.
                                val mirrorOnPhone = theme.cards["trackCar"] ?: !aaActiveFromStatus(theme.aaStatusOverride)
                                // Wide form: a descriptive row next to a small tile, and both write
                                // the same value.
                                if (!toggleVertical) {
                                    Row(
                                        Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        // The subtitle depends on whether the device has Wi-Fi. When it
                                        // has, a nested check on an attached USB accessory picks its
                                        // last sentence.
                                        VitroRow(
                                            icon = Icons.Rounded.PhoneAndroid,
                                            title = "Mirror phone for car audio / video when AA is off",
                                            subtitle = if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI)) {
                                                "OFF · we sound-route when you use car phone audio. With AA projection on, the phone media card steps back. ${if (usbAccessoryPresent(context)) "USB serial — connect from Nav." else "Wire USB or enable Wireless debugging — Nav. Do not stack a second capture stick."}"
                                            } else {
                                                "The python launchers write ~/amni_run/projection.env and a ProjectionTool bridge on disk for diagnosis. They are still OFF by default — no claim to drive HDMI video from their net inject path until verification hardware exists."
                                            },
                                            onClick = {
                                                scope.launch {
                                                    // Flips the "trackCar" card flag.
                                                    themeStore.setCardEnabled(
                                                        "trackCar",
                                                        !mirrorOnPhone,
                                                    )
                                                }
                                            },
                                            modifier = Modifier.weight(1f),
                                        )
                                        // A fixed-width 76 dp tile with an empty title. Its click
                                        // writes exactly what the row beside it writes.
                                        VitroActionTile(
                                            icon = Icons.Rounded.PhoneAndroid,
                                            title = "",
                                            subtitle = "OFF",
                                            modifier = Modifier.width(76.dp),
                                            onClick = {
                                                scope.launch {
                                                    // Same call as the row's click, so the two targets
                                                    // cannot disagree.
                                                    themeStore.setCardEnabled(
                                                        "trackCar",
                                                        !mirrorOnPhone,
                                                    )
                                                }
                                            },
                                        )
                                    }
                                } else {
                                    // Both chips and the caption follow mirrorOnPhone.
                                    FieldLabel("Mirror phone policy")
                                    ChipRow {
                                        // When mirrorOnPhone is true, this chip reads "AA OFF", is
                                        // selected and writes true. When it is false, the chip reads
                                        // "AA MIRROR LIVE", is unselected and writes true.
                                        WizardChip(
                                            if (mirrorOnPhone) "AA OFF" else "AA MIRROR LIVE",
                                            mirrorOnPhone,
                                        ) { scope.launch { themeStore.setCardEnabled("trackCar", true) } }
                                        // The opposite of the first chip: selected when mirrorOnPhone
                                        // is false, and it writes the negated value. With
                                        // mirrorOnPhone true, it shows "Mirror ready" and writes
                                        // false.
                                        WizardChip(
                                            if (mirrorOnPhone) "Mirror ready" else "Mirror paused",
                                            !mirrorOnPhone,
                                        ) { scope.launch { themeStore.setCardEnabled("trackCar", !mirrorOnPhone) } }
                                    }
                                    // The caption text follows mirrorOnPhone.
                                    Text(
                                        if (mirrorOnPhone) {
                                            "AA off — Android Auto is not available here; pick phone mirror when it is on."
                                        } else {
                                            "AA / MirrorLink runs on the phone — stop phone mirror to avoid stacking on."
                                        },
                                        color = palette.dim,
                                        fontSize = 11.5.sp,
                                    )
                                }

                                // Label for the full-screen navigation choice stored as
                                // fullScreenNavThroughAaFlow.
                                FieldLabel("Full-screen navigation over Android Auto")
                                Text(
                                    "When yes, the phone shows maps and Android Auto drives navigation — so this head unit enables full-screen mirror to the phone. Tap HDMI mirror full in Nav (optional) when you want that remote-link intent flag on. Other app windows still follow Drive player vs. HDMI mirror in Split mode; full mirror hands the whole screen to the phone.",
                                    color = palette.soft,
                                    fontSize = 11.5.sp,
                                )
                                // Two chips over one boolean, so exactly one of them is always
                                // selected.
                                ChipRow {
                                    // Writes true. It is selected when the stored flag is true.
                                    WizardChip("Yes", selected = theme.fullScreenNavThroughAaFlow) {
                                        scope.launch { themeStore.setFullScreenNavThroughAaFlow(true) }
                                    }
                                    // Writes false. It is selected when the stored flag is false.
                                    WizardChip("No", selected = !theme.fullScreenNavThroughAaFlow) {
                                        scope.launch { themeStore.setFullScreenNavThroughAaFlow(false) }
                                    }
                                }
                                // Status line that restates the stored flag, in accent monospace.
                                Text(
                                    if (theme.fullScreenNavThroughAaFlow) {
                                        "On — this MCU routes the whole screen through the phone for turn-by-turn. Use the Nav control center (Sources) for mirror-full and true fullscreen windows."
                                    } else {
                                        "Off — map stays embedded; maps play here like a normal tile."
                                    },
                                    color = palette.acc,
                                    fontSize = 10.8.sp,
                                    fontFamily = FontFamily.Monospace,
                                    fontWeight = FontWeight.Black,
                                    letterSpacing = 1.2.sp,
                                )

                                // Static heading drawn in the dimmed accent colour.
                                Text("FIRESTICK AMBIENT IDLE", color = palette.accDim, fontSize = 10.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Black, letterSpacing = 3.sp)
                                // Fixed descriptive text. Nothing in this step reads or changes the
                                // idle timing it describes.
                                Text("After about 45 seconds still in Drive mode (home shell), this head unit launches Cinema or AMBIENT on the Firestick for a plain full-screen video fill — not the MCU co-op dashboard. Tap the Firestick button on any shell tab to force Amni Cinema now; pair from the Firestick screen below.", color = palette.soft, fontSize = 11.sp)

                                // Fixed footnote in muted monospace.
                                Text(
                                    "Background: if you leave the app without a real projection, and mode is Split/Auto, this box can hand playback to Fire TV — see autoFireStickOnIdle in the writer. Amni Tink stays off the web as a default.",
                                    color = palette.dim, fontSize = 10.sp, fontFamily = FontFamily.Monospace,
                                )
                            }

                            }
                        }
        }
        // widthIn(max) comes before fillMaxWidth, so the card fills the width only up to
        // PageMaxWidth and stays centred on wide displays by the TopCenter alignment.
        GlassCard(Modifier.fillMaxHeight().widthIn(max = PageMaxWidth).fillMaxWidth()) {
            OnboardingWizardContent(
                shortWindow = isCompact, pageScroll = scroll, cfg = configuration, stepTitles = steps,
                palette = palette, scope = scope, onFinish = onFinish, configStore = configStore,
                step = step, theme = theme, amniMapInstalled = mapInstalled, gearheadEnabled = gearheadEnabled,
                detectedAudio = audioApps, themeStore = themeStore, ctx = context, ota = otaState,
                refreshTick = refreshTick, permLauncher = permLauncher, audioArmed = audioArmedState,
                certStatus = certStatusState, certBusy = certBusyState, waa = waaState, extras = extras,
            )(this)
        }
    }
}

/**
 * Pill chip used for step tabs, pickers and SKIP ALL. When selected, it fills and outlines with
 * the accent colour and picks a contrasting label colour from palette.isLight. When not selected,
 * it uses the panel colour with a hairline border. The whole padded box is the click target and
 * calls onClick with no argument.
 */
@Composable
internal fun WizardChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // Read on every call, so chips follow palette changes immediately.
    val palette = LocalAmni.current
    Box(
        Modifier.clip(RoundedCornerShape(10.dp))
            .background(if (selected) palette.acc else palette.panel2)
            .border(1.dp, if (selected) palette.acc else palette.hairline, RoundedCornerShape(10.dp))
            .clickable { onClick() }
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        // The label colour logic repeats the footer's primary button, so a selected chip and the
        // NEXT button read the same way.
        Text(
            label,
            color = if (selected) (if (palette.isLight) Color.White else Color(0xFF05070A)) else palette.ink,
            fontSize = 10.5.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
        )
    }
}

/**
 * Map a hero-layout token to the Helium dashboard layout id (0..10).
 */
private fun heliumLayoutId(ly: TileLayout): Int = when (ly) {
    TileLayout.SPLIT_50, TileLayout.MEDIA_FOCUS -> 8
    TileLayout.ASYM_TRIPTYCH, TileLayout.MAP_FOCUS -> 6
    TileLayout.CAPSULE_DECK, TileLayout.STACKED -> 5
    TileLayout.DRUM_3D -> 10
    TileLayout.HORIZON_DIALS -> 3
    TileLayout.HEX_COCKPIT -> 4
    TileLayout.TWIN_CHRONO -> 0
    TileLayout.SOLAR_ORBIT -> 1
    TileLayout.ORB_CENTER -> 2
    TileLayout.MAP_ONLY -> 9
    TileLayout.BALANCED, TileLayout.AUTO -> 7
}

/**
 * Live mini preview of the current theme's layout and dock position.
 */
@Composable
fun HeliumLayoutPreview(theme: UiTheme, modifier: Modifier = Modifier) {
    // The preview takes its colours from the palette and its content from the UiTheme argument, so
    // it changes the moment either changes.
    val palette = LocalAmni.current
    // A rounded, slightly translucent panel with an accent border. It stacks the header, a 16:9
    // canvas and the layout's blurb.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(palette.panel2.copy(alpha = 0.85f))
            .border(1.dp, palette.acc.copy(alpha = 0.45f), RoundedCornerShape(14.dp))
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Header row: title + dock badge summary
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Header text uses the layout's label upper-cased. Weight with fill = false lets it
            // shrink before it pushes the dock badge off the row.
            Text(
                "LIVE PREVIEW · ${theme.tileLayout.label.uppercase()}",
                color = palette.acc,
                fontSize = 9.5.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier.weight(1f, fill = false),
            )
            // coerceIn keeps the index inside the three labels. A stored 5 shows RIGHT RAIL and −1
            // shows LEFT RAIL, where an out-of-range index would otherwise throw.
            Text(
                listOf("LEFT RAIL", "BOTTOM DOCK", "RIGHT RAIL")[theme.dockPosition.coerceIn(0, 2)],
                color = palette.dim,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
            )
        }
        // Dashboard canvas at 16:9.
        DashPreview(
            theme,
            Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(10.dp))
                .border(1.dp, palette.hairline, RoundedCornerShape(10.dp)),
        )
        // Blurb strip — short one-liner about what the layout does.
        Text(
            theme.tileLayout.blurb,
            color = palette.soft,
            fontSize = 11.sp,
            lineHeight = 15.sp,
        )
    }
}

/**
 * Card with a title, a subtitle and one button. It lays out as a row when there is room and as a
 * stacked column otherwise. `ok` switches the card and button between the accent style and the
 * neutral style, while the button label always keeps the ink colour. The same content lambdas are
 * used in both layouts, so the two forms only differ in arrangement.
 */
@Composable
internal fun WizardActionCard(title: String, subtitle: String, ok: Boolean, buttonLabel: String, onClick: () -> Unit) {
    // Palette for the card, the button and the text colours.
    val palette = LocalAmni.current
    // Font scale read from the density, outside the constraints scope, so it can feed the width
    // test together with maxWidth.
    val fontScale = LocalDensity.current.fontScale
    // BoxWithConstraints gives the card's own available width, not the screen width, so the layout
    // choice follows the space the card actually gets.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Row layout needs at least 340 dp and a font scale under 1.3. For example, 360 dp at 1.0
        // gives a row, and 360 dp at 1.3 or 320 dp at 1.0 gives a column.
        val wide = maxWidth >= 340.dp && fontScale <1.3f
        // Takes the modifier from the caller: full width in the column, weight(1f) in the row, so
        // the text wraps beside the button instead of pushing it out.
        val body: @Composable (Modifier) -> Unit = { columnMod ->
            Column(columnMod, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Title in bold monospace with letter spacing, above the dimmer subtitle.
                Text(title, color = palette.ink, fontSize = 10.5.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, letterSpacing = 1.3.sp)
                Text(subtitle, color = palette.dim, fontSize = 11.5.sp) }
        }
        // Button content shared by both layouts. It calls onClick directly through
        // clickable(onClick = …).
        val button: @Composable () -> Unit = {
            Box(
                Modifier.clip(RoundedCornerShape(10.dp)).background(if (ok) palette.acc else palette.panel2).border(1.dp, if (ok) palette.acc else palette.hairline, RoundedCornerShape(10.dp)).clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 9.dp),
            ) {
                // Label colour is ink in both states. Only the button background and border change
                // with `ok`.
                Text(buttonLabel, color = palette.ink, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, fontFamily = FontFamily.Monospace)
            }
        }
        // Shared frame for both layouts: rounded clip, background and border that depend on `ok`,
        // then inner padding, applied in that order so the padding sits inside the border.
        val base = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(13.dp))
            .background(if (ok) palette.accDim.copy(alpha = 0.55f) else palette.panel2.copy(alpha = 0.85f))
            .border(1.dp, if (ok) palette.acc.copy(alpha = 0.65f) else palette.hairline, RoundedCornerShape(13.dp))
            .padding(12.dp)
        // Narrow or large-font case: the text block goes above the button with 8 dp between them.
        if (!wide) {
            // Column uses the shared frame modifier.
            Column(base, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Full-width text block in the stacked form.
                body(Modifier.fillMaxWidth())
                // Button below the text, at its own intrinsic width.
                button()
            }
        } else {
            // Wide case: the text and button sit side by side, vertically centred.
            Row(base, horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the text all the width the button does not need.
                body(Modifier.weight(1f))
                // Button at the row's end, keeping its intrinsic width.
                button()
            }
        }
    }
}

/** Preset chips for the theme mode; a pick also re-themes the embedded map (light or dark). */
@Composable
internal fun ThemeChips(theme: UiTheme, scope: kotlinx.coroutines.CoroutineScope, themeStore: ThemeStore, ctx: Context) {
                                    // entries come in declaration order, which sets the chip order.
                                    // Selection compares the stored preset with each constant.
                                    AmniPreset.entries.forEach { m ->
                                        WizardChip(m.label, selected = theme.preset == m) {
                                            scope.launch { themeStore.setPreset(m); AmniMapStudio.syncHostTheme(ctx, m.light) }
                                        }
                                    }
}

/** Small upper-case caption above a picker. */
@Composable
internal fun FieldLabel(text: String) {
    val palette = LocalAmni.current
    Text(text.uppercase(), color = palette.dim, fontSize = 9.5.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, letterSpacing = 1.2.sp)
}

/** A row of chips that wraps onto further lines when it runs out of width. */
@Composable
internal fun ChipRow(content: @Composable () -> Unit) {
    ChipFlow(gap = 6.dp, content = content)
}

/** Heading of a wizard page section. */
@Composable
internal fun StepTitle(text: String) {
    val palette = LocalAmni.current
    Text(text, color = palette.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
}

/** Body paragraph of a wizard page. */
@Composable
internal fun WizardPara(text: String) {
    val palette = LocalAmni.current
    Text(text, color = palette.soft, fontSize = 12.5.sp, lineHeight = 18.sp)
}

/** A grant row: the action card in its done style once [ok], else with [buttonLabel]. */
@Composable
internal fun PermissionRow(title: String, desc: String, ok: Boolean, buttonLabel: String, onClick: () -> Unit) {
    WizardActionCard(title, desc, ok, if (ok) "GRANTED ✓" else buttonLabel, onClick)
}

/** Pairing the Firestick goes through the phone's Bluetooth screen. */
@Composable
internal fun FirestickPairingCard(context: Context) {
    WizardActionCard(
        "FIRESTICK PAIRING",
        "Pair the Fire TV stick with this phone over Bluetooth so Cinema and AMBIENT can hand off to it.",
        false, "PAIR",
    ) { openBluetoothSettings(context) }
}

/** A sample of the car UI and text scale as stored, with a way on to the full settings. */
@Composable
internal fun UiScalePreviewWizard(themeStore: ThemeStore, onOpenSettings: () -> Unit) {
    val palette = LocalAmni.current
    val t by themeStore.theme.collectAsStateWithLifecycle(UiTheme())
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(palette.panel2)
            .border(1.dp, palette.hairline, RoundedCornerShape(10.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        FieldLabel("UI scale preview · car ${(t.carUiScale * 100).toInt()}% · text ${(t.fontScale * 100).toInt()}%")
        Text("12:45 · 68 km/h · Next: Main St", color = palette.ink, fontSize = (14 * t.carUiScale * t.fontScale).sp, fontWeight = FontWeight.Bold)
        WizardChip("MORE IN SETTINGS →", selected = false, onClick = onOpenSettings)
    }
}

/** A clickable row: icon, title and subtitle. */
@Composable
internal fun VitroRow(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val palette = LocalAmni.current
    Row(
        modifier.clip(RoundedCornerShape(10.dp)).clickable(onClick = onClick).padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = palette.acc, modifier = Modifier.size(22.dp))
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(title, color = palette.ink, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = palette.dim, fontSize = 10.5.sp)
        }
    }
}

/** A small square tile: icon over title and subtitle. */
@Composable
internal fun VitroActionTile(icon: ImageVector, title: String, subtitle: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val palette = LocalAmni.current
    Column(
        modifier.clip(RoundedCornerShape(10.dp)).background(palette.panel2)
            .border(1.dp, palette.hairline, RoundedCornerShape(10.dp)).clickable(onClick = onClick).padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Icon(icon, contentDescription = null, tint = palette.acc, modifier = Modifier.size(20.dp))
        if (title.isNotEmpty()) Text(title, color = palette.ink, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        Text(subtitle, color = palette.dim, fontSize = 9.5.sp, fontFamily = FontFamily.Monospace)
    }
}

/** One-pixel separator line. */
@Composable
internal fun HairlineDivider(palette: AmniPalette) {
    Box(Modifier.fillMaxWidth().height(1.dp).background(palette.hairline))
}

/** Whether a stored AA status override says Android Auto is active ("on", "active", "live", …). */
internal fun aaActiveFromStatus(status: String?): Boolean =
    status?.trim()?.lowercase() in setOf("on", "active", "live", "connected", "running", "projecting")
