/*
 * Draws a five-part onboarding wizard in Compose: a header with a skip pill, a segmented progress
 * bar, the current step's body and a back/next row. OnboardingWizardContent holds no state of its
 * own; everything it reads or writes (the step index, OTA, certificate and wireless state, the
 * permission tick) comes from the caller, so changing those holders is what moves the wizard. The
 * top-level helpers below carry the click actions and system lookups, so the UI only passes in
 * state and context. Finishing or skipping calls onFinish right after it starts persisting the
 * completed flag.
 */
package com.lordavex.drive.ui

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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordavex.drive.config.ConfigStore
import com.lordavex.drive.update.OtaUpdater
import com.lordavex.drive.wire.AaCertStore
import com.lordavex.drive.wire.AoaProbeService
import kotlinx.coroutines.launch
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.net.Uri
import android.provider.Settings

/**
 * Every value the UI reads, and every holder it writes (step, certStatus, certBusy), is passed in
 * by the caller, so the wizard survives recomposition only as long as the caller remembers these
 * holders. stepTitles sets the number of steps and must not be empty, since the header indexes it
 * with step.intValue.
 */
class OnboardingWizardContent(
    private val shortWindow: Boolean,
    private val pageScroll: androidx.compose.foundation.ScrollState,
    private val cfg: android.content.res.Configuration,
    private val stepTitles: List<String>,
    private val palette: AmniPalette,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val onFinish: () -> Unit,
    private val configStore: ConfigStore,
    private val step: androidx.compose.runtime.MutableIntState,
    private val theme: UiTheme,
    private val amniMapInstalled: Boolean,
    private val gearheadEnabled: Boolean?,
    private val detectedAudio: List<Pair<String, String>>,
    private val themeStore: com.lordavex.drive.ui.ThemeStore,
    private val ctx: android.content.Context,
    private val ota: androidx.compose.runtime.State<com.lordavex.drive.update.OtaUpdater.OtaState>,
    private val refreshTick: androidx.compose.runtime.MutableIntState,
    private val permLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val audioArmed: androidx.compose.runtime.State<Boolean>,
    private val certStatus: androidx.compose.runtime.MutableState<AaCertStore.CertStatus>,
    private val certBusy: androidx.compose.runtime.MutableState<Boolean>,
    private val waa: androidx.compose.runtime.State<com.lordavex.drive.wire.WirelessAaService.WirelessState>,
    private val extras: @Composable (Int) -> Unit,
) {
    /**
     * Being an operator, an instance is drawn by calling it like a function inside a Box. It reads
     * step.intValue in several places, so any write to that holder recomposes the header, body and
     * buttons together.
     */
    @Composable
    operator fun invoke(innerScope: androidx.compose.foundation.layout.BoxScope) {
            // On a short window the whole page scrolls as one, and the inner body below then skips
            // its own scroll and weight, so two vertical scrolls in the same direction are never
            // nested. Padding shrinks on narrow screens: 360dp wide gives 12.dp, 411dp wide gives
            // 16.dp.
            Column(
                Modifier.fillMaxSize()
                    .then(if (shortWindow) Modifier.verticalScroll(pageScroll) else Modifier)
                    .padding(if (cfg.screenWidthDp < 400) 12.dp else 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Box(Modifier.size(9.dp).clip(CircleShape).background(palette.acc))
                    Text("AMNI-DRIVE SETUP GUIDE", color = palette.acc, fontSize = 13.sp,
                        fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
                        letterSpacing = 1.2.sp, modifier = Modifier.weight(1f))
                    // The skip pill ends onboarding from any step without going through the
                    // remaining ones.
                    Box(
                        Modifier.clip(RoundedCornerShape(99.dp))
                            .background(palette.panel2)
                            .border(1.dp, palette.hairline, RoundedCornerShape(99.dp))
                            .clickable { skipWizard(scope, onFinish, configStore) }
                            .padding(horizontal = 11.dp, vertical = 5.dp)
                    ) {
                        Text("SKIP \u2192", color = palette.soft, fontSize = 10.sp,
                            fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                    }
                }

                // Progress Bar
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.Top) {
                    // One segment per title, each filled when its index is at or below the current
                    // step. With five titles and step 2, segments 0 to 2 are filled and segments 3
                    // and 4 stay dim. Tapping a segment jumps to that step, forward or back.
                    for (i in stepTitles.indices) {
                        Box(
                            Modifier.weight(1f).height(5.dp).clip(RoundedCornerShape(99.dp))
                                .background(if (i <= step.intValue) palette.acc else palette.panel2)
                                .clickable { selectStep(i, step) }
                        )
                    }
                }

                // Throws if step.intValue is outside stepTitles, so whatever writes step must keep
                // it in range.
                Text(stepTitles[step.intValue], color = palette.ink, fontSize = 14.sp,
                    fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)

                // When the page is not scrolling, this body takes all the height left between the
                // header and the button row and scrolls on its own, so the header and the buttons
                // stay in place.
                Column(
                    (if (shortWindow) Modifier else Modifier.weight(1f).verticalScroll(rememberScrollState()))
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(9.dp),
                ) {
                    // Steps 0 to 3 have explicit bodies; the else branch draws the connection step
                    // for index 4 and for any index beyond it.
                    when (step.intValue) {
                        0 -> {
                            UserNameField()
                            Text("Calibrate text, tile sizing, and theme for both your phone and your car's head unit. Light themes automatically switch both the cockpit and map into daylight mode.", color = palette.soft, fontSize = 12.5.sp, lineHeight = 18.sp)
                            
                            Text("THEME MODE (SYNCED TO MAP)", color = palette.dim, fontSize = 9.5.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                            // Each chip group writes through themeStore on scope, and the preview
                            // under the groups reads the same theme, so a tapped chip shows up in
                            // the preview on the next recomposition.
                            ChipFlow(gap = 7.dp) {
                                ThemeChips(theme, scope, themeStore, ctx)
                            }

                            Text("CAR DISPLAY UI SCALE", color = palette.dim, fontSize = 9.5.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                            ChipFlow(gap = 7.dp) {
                                CarUiScaleChips(theme, scope, themeStore)()
                            }

                            Text("TEXT READABILITY", color = palette.dim, fontSize = 9.5.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                            ChipFlow(gap = 7.dp) {
                                FontScaleChips(theme, scope, themeStore)()
                            }

                            Text("NAVIGATION BAR POSITION", color = palette.dim, fontSize = 9.5.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                            ChipFlow(gap = 7.dp) {
                                DockChipsContent(theme, scope, themeStore)()
                            }

                            Text("BESPOKE COCKPIT GEOMETRY", color = palette.dim, fontSize = 9.5.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                            ChipFlow(gap = 7.dp) {
                                LayoutChipsContent(theme, scope, themeStore)()
                            }
                            HeliumLayoutPreview(theme)
                        }
                        1 -> {
                            // Looks for the map companion in the OTA app list first and falls back
                            // to the built-in catalog, so the card still has an app to install
                            // before any remote check has answered. isUpdate is true only when the
                            // OTA list has an entry for the companion that flags an update.
                            val amniMapStatus = ota.value.apps.find { it.app.packageName == "com.amniscient.map" }
                            val amniMapApp = amniMapStatus?.app ?: OtaUpdater.FALLBACK_CATALOG.find { it.packageName == "com.amniscient.map" }
                            val hasBundled = ota.value.bundledMap != null
                            val isUpdate = amniMapStatus?.updateAvailable == true
                            
                            Text(
                                if (hasBundled) "Amni-Map 3D is prebuilt directly inside this Amni-Drive APK — tap below to install or update it instantly with zero internet download!" 
                                else "Amni-Map embeds natively inside Amni-Drive's map tile with 3D buildings, 3D trees, raised highway bridges, 3D vehicles, live traffic, and perspective top-dead-center orientation.", 
                                color = palette.soft, fontSize = 12.5.sp, lineHeight = 18.sp
                            )
                            
                            // Title, subtitle and button are picked in the same order: installed
                            // and current, installed with an update, bundled copy present, plain
                            // download. While the companion is downloading, the button shows the
                            // percentage, truncated by toInt, so a progress of 0.375 reads 37%.
                            WizardActionCard(
                                title = if (amniMapInstalled && !isUpdate) "✓ Amni-Map Installed & Up to Date" 
                                        else if (amniMapInstalled && isUpdate) "⚡ Update Amni-Map to v${amniMapApp?.versionName ?: "Latest"}" 
                                        else if (hasBundled) "⚡ Install Built-In Amni-Map v${ota.value.bundledMap?.versionName ?: "2.14.0"}" 
                                        else "Install Amni-Map Companion",
                                subtitle = if (amniMapInstalled && !isUpdate) "3D buildings, trees, bridges & vehicle studio ready on car dash." 
                                      else if (hasBundled) "Included inside Amni-Drive APK · instant offline install (no download needed)."
                                      else "Downloads signed APK directly from vendor.example and installs in 1 tap.",
                                ok = amniMapInstalled && !isUpdate,
                                buttonLabel = if (ota.value.downloadingId == "amni-map") "${(ota.value.downloadProgress * 100).toInt()}%" 
                                      else if (amniMapInstalled && !isUpdate) "INSTALLED ✓" 
                                      else if (amniMapInstalled && isUpdate) "⚡ UPDATE" 
                                      else if (hasBundled) "⚡ INSTALL BUILT-IN" 
                                      else "⬇ INSTALL AMNI-MAP",
                                onClick = { installAmniMap(amniMapInstalled, isUpdate, amniMapApp, scope, ota, ctx) }
                            )
                            if (ota.value.statusMsg != null) Text(ota.value.statusMsg!!, color = palette.acc, fontSize = 10.5.sp, fontFamily = FontFamily.Monospace)
                            if (ota.value.errorMsg != null) Text("⚠ ${ota.value.errorMsg}", color = palette.err, fontSize = 10.5.sp, fontFamily = FontFamily.Monospace)
                        }
                        // Passing refreshTick.intValue reads the tick during composition, so a
                        // caller that bumps it after returning from a Settings page makes the
                        // permission list recompose and recheck.
                        2 -> {
                                Text("Grant these once on your phone. Each one says why it is needed; GRANT opens the prompt or the exact Settings page, and the status here updates when you come back. Skip anything you don't want.", color = palette.soft, fontSize = 12.5.sp, lineHeight = 18.sp)
                                PermissionGuideList(refreshTick.intValue, onRuntime = PermissionRequest(permLauncher))
                                // A null gearheadEnabled hides the card. The card counts as done
                                // only when gearheadEnabled is false, and its button always opens
                                // the stock app's info page.
                                if (gearheadEnabled != null) {
                                    WizardActionCard("🔌 Claim USB from Stock Android Auto", 
                                        if (gearheadEnabled) "Stock Android Auto is enabled and may grab USB before Amni-Drive. Tap to Disable or Clear Defaults." else "Stock Android Auto is disabled — Amni-Drive owns USB automatically!",
                                        gearheadEnabled == false, if (gearheadEnabled == false) "CLAIMED ✓" else "OPEN AA INFO") {
                                        openAaInfo(ctx)
                                    }
                                }
                            }
                        3 -> {
                            Text("Music apps you're already signed into on your phone carry over automatically into the Media Box — no re-typing Spotify passwords on the car screen.", color = palette.soft, fontSize = 12.5.sp, lineHeight = 18.sp)
                            // The heading and chips appear only when at least one signed-in audio
                            // app was detected, and the heading shows their count.
                            if (detectedAudio.isNotEmpty()) {
                                Text("DETECTED SIGNED-IN PHONE AUDIO APPS (${detectedAudio.size})", color = palette.acc, fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                                ChipFlow(gap = 6.dp) {
                                    DetectedAudioChips(detectedAudio, ctx)
                                }
                            }

                            // Keyed on the step, so this is computed once per visit to the step
                            // and does not follow Bluetooth changes made while the step is on
                            // screen. Any failure to reach the audio service counts as not
                            // connected.
                            val btConnected = remember(step.intValue) {
                                runCatching {
                                    val am = ctx.getSystemService(android.content.Context.AUDIO_SERVICE) as android.media.AudioManager
                                    am.isBluetoothA2dpOn || am.isBluetoothScoOn
                                }.getOrDefault(false)
                            }
                            
                            // The card is marked done when Bluetooth audio is routed or when the
                            // caller reports audio as armed, but the button label only reflects
                            // the Bluetooth check.
                            WizardActionCard(
                                title = "🔊 Car Speaker Audio (Bluetooth Direct)",
                                subtitle = "Music, podcasts & voice stream straight to your car's Bluetooth stereo — zero screen-recording or screenshare permission required.",
                                ok = btConnected || audioArmed.value,
                                buttonLabel = if (btConnected) "BT READY ✓" else "BLUETOOTH",
                                onClick = { openBluetoothSettings(ctx) }
                            )

                            Text("NATIVE APPS IN MEDIA BOX", color = palette.dim, fontSize = 9.5.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                            Text("Amni-Drive controls and launches your real installed Spotify, YouTube Music, Apple Music, Audible & media apps directly — never web versions.", color = palette.soft, fontSize = 11.5.sp, lineHeight = 16.sp)
                        }
                        else -> {
                            Text("Choose how you connect to your vehicle. If the app ever crashes on plug-in, Amni-Drive automatically captures a privacy-scrubbed diagnostic log for support@vendor.example.", color = palette.soft, fontSize = 12.5.sp, lineHeight = 18.sp)
                            
                            // Valid means the root check passed and the certificate has not
                            // expired; either failing shows the download prompt.
                            val certValid = certStatus.value.let { it.googleRootVerified && !it.expired }
                            WizardActionCard("🔐 Factory Head-Unit TLS Certificate", 
                                if (certValid) "Verified Google Automotive root certificate ready (valid until ${certStatus.value.expiryLabel()})." 
                                else "Required once so Honda, Toyota, Ford, VW & GM factory radios trust the USB/Wi-Fi handshake.",
                                certValid, if (certBusy.value) "LOADING…" else if (certValid) "READY ✓" else "DOWNLOAD CERT") {
                                // While certBusy is true the button reads LOADING; that flag and
                                // certStatus are shared with the click handler, which updates
                                // them.
                                CertCheckClick(scope, certBusy, ctx, certStatus)()
                            }

                            // Done once the car's USB accessory is attached to the phone.
                            WizardActionCard("🔌 USB Cable Connection", 
                                "1. Plug a data-capable USB cable into your car's Android Auto USB port.\n2. Tap 'Always allow' on the USB prompt — Amni-Drive projects onto your dash.",
                                usbAccessoryPresent(ctx), "CLAIM USB NOW") {
                                AoaProbeService.claim(ctx)
                            }

                            WizardActionCard("📶 Wireless Android Auto", 
                                "Pair Bluetooth with your car stereo or wireless AA adapter, then start Wireless AA.",
                                waa.value.running, if (waa.value.running) "RUNNING ✓" else "START WIRELESS") {
                                // The label and ok flag come from waa, so once the toggle changes
                                // the running state the card recomposes without further work here.
                                WirelessToggleClick(ctx, waa)()
                            }
                        }
                    }
                    // The wizard's own controls for this step, under a hairline.
                    HairlineDivider(palette)
                    // The caller's own content for the current step is drawn at the end of the
                    // scrolling body, under the divider.
                    extras(step.intValue)
                }

                // From step 1 on, the back button sits at the left and the next button at the
                // right; on step 0 there is no back button and the next button is pushed to the
                // end.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = if (step.intValue > 0) Arrangement.SpaceBetween else Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically) {
                    if (step.intValue > 0) {
                        Box(
                            Modifier.clip(RoundedCornerShape(12.dp))
                                .background(palette.panel2)
                                .border(1.dp, palette.hairline, RoundedCornerShape(12.dp))
                                .clickable(onClick = StepBackAction(step))
                                .padding(horizontal = 16.dp, vertical = 12.dp)
                        ) {
                            Text("◀ BACK", color = palette.ink, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                        }
                    }
                    // weight with fill=false lets the button take up to the remaining width but no
                    // more than its label needs.
                    Box(
                        Modifier.weight(1f, fill = false).clip(RoundedCornerShape(12.dp))
                            .background(palette.acc)
                            .clickable(onClick = FinishStepAction(stepTitles, scope, onFinish, step, configStore))
                            .padding(horizontal = 20.dp, vertical = 12.dp)
                    ) {
                        // With five titles, lastIndex is 4, so steps 0 to 3 read NEXT STEP and
                        // step 4 reads the launch label. The text is white on light palettes and a
                        // fixed dark color on the others, to contrast with the accent background.
                        Text(if (step.intValue < stepTitles.lastIndex) "NEXT STEP →" else "LAUNCH AMNI-DRIVE ✓", color = if (palette.isLight) Color.White else Color(0xFF05070A), fontSize = 11.5.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, textAlign = TextAlign.Center)
                    }
                }
            }
        }
}

/** SKIP: marks onboarding complete in the background and leaves at once, as FINISH does. */
internal fun skipWizard(scope: kotlinx.coroutines.CoroutineScope, onFinish: () -> Unit, configStore: ConfigStore) {
    // The write is started on scope and not awaited, so onFinish runs at once, before the
    // completed flag is stored.
    scope.launch { configStore.setOnboardingCompleted(true) }
    onFinish()
}

/** A progress segment jumps straight to its step. */
internal fun selectStep(i: Int, step: androidx.compose.runtime.MutableIntState) {
    // No bounds check here; the progress bar only passes indices taken from stepTitles, which
    // keeps the header lookup in range.
    step.intValue = i
}

/**
 * The Amni-Map card's button: opens the map when it is installed and current, else installs the
 * bundled copy when this build carries a newer or missing one, else downloads the companion APK.
 * Ignored while a download runs.
 */
internal fun installAmniMap(
    installed: Boolean, isUpdate: Boolean, app: OtaUpdater.CompanionApp?,
    scope: kotlinx.coroutines.CoroutineScope,
    ota: androidx.compose.runtime.State<OtaUpdater.OtaState>, ctx: Context,
) {
    // Any download in progress blocks the button, not only a download of the map companion.
    val s = ota.value
    if (s.downloadingId != null) return
    when {
        // When the companion is installed and current but the app entry is null, a tap does
        // nothing. An installed companion with an update goes on to the bundled check and only
        // then to the download.
        installed && !isUpdate -> app?.let { OtaUpdater.launchCompanion(ctx, it) }
        s.bundledMapMissing || s.bundledMapUpdateReady -> scope.launch { OtaUpdater.installBundledAmniMap(ctx) }
        app != null -> scope.launch { OtaUpdater.installCompanion(ctx, app) }
    }
}

/** Opens the stock Android Auto app's info page, where it can be disabled or its defaults cleared. */
internal fun openAaInfo(ctx: Context) {
    // FLAG_ACTIVITY_NEW_TASK lets this start from a Context that is not an Activity; runCatching
    // swallows any failure to start, such as no matching screen, so a tap then just does nothing.
    runCatching {
        ctx.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.google.android.projection.gearhead"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

/** Opens the system Bluetooth screen for pairing the car stereo. */
internal fun openBluetoothSettings(ctx: Context) {
    // Same pattern as the info page: the new-task flag allows a non-Activity context, and a failed
    // start is ignored.
    runCatching { ctx.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

/** True while a USB accessory (the car's head unit) is attached to the phone. */
internal fun usbAccessoryPresent(ctx: Context): Boolean =
    runCatching { (ctx.getSystemService(Context.USB_SERVICE) as UsbManager).accessoryList?.isNotEmpty() == true }
        .getOrDefault(false)

/** One chip per detected audio app (label to package); a tap opens that app. */
@Composable
internal fun DetectedAudioChips(detectedAudio: List<Pair<String, String>>, ctx: Context) {
    // Chips are never shown as selected. An app with no launcher entry gets a null intent, so its
    // chip does nothing, and a failed start is ignored.
    detectedAudio.forEach { (label, pkg) ->
        WizardChip(label, selected = false) {
            ctx.packageManager.getLaunchIntentForPackage(pkg)?.let {
                runCatching { ctx.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            }
        }
    }
}
