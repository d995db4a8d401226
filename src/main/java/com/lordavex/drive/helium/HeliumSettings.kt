/*
 * Builds the car screen's settings menu as plain text, one tab at a time, and routes taps on that
 * text back to the actions behind each row. onShow resets the status and starts any background
 * work for the tab being opened; build picks a section builder by tab index, and the section reads
 * live theme, config, updater, permission and connection state and appends rows to a Rows
 * accumulator. Each row is one line: a one-letter kind followed by tab-separated fields passed
 * through clean. build then publishes that row's action list into taps, so a tap must be decoded
 * against the most recently built text. The shared state lives in volatile fields: msg, taps,
 * lastProbe and trackerKicked.
 */
package com.lordavex.drive.helium

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.app.ActivityCompat
import com.lordavex.drive.AmniDriveApp
import com.lordavex.drive.launcher.CarApps
import com.lordavex.drive.launcher.CarEngine
import com.lordavex.drive.map.LocationTracker
import com.lordavex.drive.ui.AmniMapPrefs
import com.lordavex.drive.ui.AmniMapStudio
import com.lordavex.drive.ui.AmniPreset
import com.lordavex.drive.ui.AppLauncherShape
import com.lordavex.drive.ui.SettingsActivity
import com.lordavex.drive.ui.SetupActivity
import com.lordavex.drive.ui.TileLayout
import com.lordavex.drive.ui.WebAppEntry
import com.lordavex.drive.ui.openWebLogin
import com.lordavex.drive.ui.paletteFor
import com.lordavex.drive.update.OtaUpdater
import com.lordavex.drive.voice.VoiceSearch
import com.lordavex.drive.wire.AaAudioStreamer
import com.lordavex.drive.wire.AaCertStore
import com.lordavex.drive.wire.AoaProbeService
import com.lordavex.drive.wire.MeshDevBridgeService
import com.lordavex.drive.wire.WirelessAaService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Settings menu for the car screen. The car view renders the one string
 * built here (building can suspend to read the live theme/config), and
 * [tap] runs the action of the row that was picked.
 */
object HeliumSettings {

    /**
     * The order of this list must match the literal indexes used in onShow and build, where 1 is
     * AMNI-MAP, 2 is UPDATES and so on; build sends index 8 and any index outside 0 to 7 to the
     * ABOUT section.
     */
    val TABS = listOf(
        "LOOKS",
        "AMNI-MAP",
        "UPDATES",
        "NAV",
        "AUTO-START",
        "AMNI WIRE",
        "CAR / USB",
        "LINK",
        "ABOUT",
    )
    /** Index of the LOOKS tab. */
    const val LOOKS_TAB = 0

    /** Last action result, shown as a status row above the menu. */
    @Volatile var msg: String? = null

    /**
     * SupervisorJob means that a failing child, such as an update check launched from onShow, does
     * not cancel the scope for later launches; work runs on the main dispatcher.
     */
    internal val bg = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** ASCII stand-ins for symbols that may appear in menu text. */
    private val ASCII = mapOf(
        '\u2192' to "->", '\u2190' to "<-", '\u2713' to "OK",
        '\u00b7' to "-", '\u2014' to "-", '\u2013' to "-",
        '\u201c' to "\"", '\u201d' to "\"", '\u2019' to "'",
        '\u2018' to "'", '\u2026' to "...", '\u00b0' to " deg",
        '\u00b1' to "+/-",
    )

    /**
     * Reduces a string to plain ASCII for the car menu: known symbols get
     * ASCII stand-ins, tabs and newlines become spaces, other non-ASCII
     * characters are dropped, and runs of spaces collapse.
     */
    fun clean(s: String): String {
        val sb = StringBuilder()
        for (ch in s) {
            // The symbol table is checked first, so a mapped symbol is replaced even though it
            // lies outside the printable range.
            val mapped = ASCII[ch]
            sb.append(
                mapped ?: when {
                    // 32 to 126 is printable ASCII; other control characters, such as a carriage
                    // return, fall through to the empty string.
                    ch.code in 32..126 -> ch.toString()
                    // Tabs and newlines must never survive, because Rows uses them as the field
                    // and row separators.
                    ch == '\t' || ch == '\n' -> " "
                    else -> ""
                }
            )
        }
        return sb.toString().replace(Regex(" {2,}"), " ").trim()
    }

    /** Tab titles, one per line. */
    fun tabsText(): String = TABS.joinToString("\n")

    /**
     * Called when a tab is opened, before build renders it.
     */
    fun onShow(ctx: Context, tab: Int) {
        // Clearing here stops a status from an action on another tab from appearing as the first
        // row of this tab.
        msg = null
        // UPDATES: check in the background without blocking the render.
        if (tab == 2) bg.launch { OtaUpdater.checkNow(ctx) }
        // AMNI-MAP: make sure the map studio prefs are loaded.
        if (tab == 1) AmniMapStudio.ensureLoaded(ctx)
    }

    /** Builds the menu text for one tab; suspends for live reads. */
    suspend fun build(ctx: Context, tab: Int): String {
        // The application context must be AmniDriveApp; any other type throws ClassCastException
        // here.
        val app = ctx.applicationContext as AmniDriveApp
        val r = Rows()
        // When a status exists it becomes row 0 and shifts every later row down by one; taps stay
        // aligned because they come from the same Rows.
        msg?.let { r.i("Status", it, null) }
        when (tab) {
            LOOKS_TAB -> looks(r, app)
            1 -> map(r, app)
            2 -> updates(r, ctx)
            3 -> nav(r, app)
            4 -> auto(r, ctx, app)
            5 -> wire(r, ctx, app)
            6 -> car(r, ctx)
            7 -> link(r, ctx)
            else -> about(r, ctx)
        }
        // Taps are replaced only after the whole section has been built, so if a section builder
        // throws, the previous tap list stays in place.
        taps = r.taps
        return r.text.toString()
    }

    /**
     * One action per rendered line, in the same order as the lines returned by the last build.
     */
    @Volatile private var taps: List<suspend (Int) -> Unit> = emptyList()

    /** [packed] is the row index times 64 plus the option index within the row. */
    suspend fun tap(packed: Int) {
        // Example: packed 130 gives row 130 / 64 = 2 and option 130 % 64 = 2. A row index past the
        // end of the list does nothing.
        taps.getOrNull(packed / 64)?.invoke(packed % 64)
    }

    /** Accumulates the menu rows and the tap action of each row. */
    private class Rows {
        /**
         * Each row is appended as the kind letter, a tab before each cleaned field, and a trailing
         * newline.
         */
        val text = StringBuilder()
        /**
         * Every row adds exactly one entry, including headers and notes, which get a no-op, so the
         * list index equals the line index in text.
         */
        val taps = mutableListOf<suspend (Int) -> Unit>()
        /**
         * The kind letter is appended as given and is not cleaned; only the fields pass through
         * clean.
         */
        fun add(kind: String, fields: List<String>, tap: suspend (Int) -> Unit = {}) {
            text.append(kind)
            for (f in fields) text.append('\t').append(clean(f))
            text.append('\n')
            taps.add(tap)
        }
        /**
         * Header rows carry only the uppercased title, and the default action does nothing.
         */
        fun h(t: String) = add("H", listOf(t.uppercase()))
        /**
         * Note rows are free text with no action.
         */
        fun n(t: String) = add("N", listOf(t))
        /** status: true/false/null(neutral) */
        fun i(t: String, d: String, ok: Boolean?) =
            add("I", listOf(t, d, when (ok) { true -> "1"; false -> "0"; else -> "-" }))
        /**
         * Button rows carry title, description and button label; the option index passed on tap
         * goes to the invoke of a SuspendCallbackRunner wrapping f.
         */
        fun b(t: String, d: String, label: String, f: suspend () -> Unit) =
            add("B", listOf(t, d, label), SuspendCallbackRunner(f)::invoke)
        /**
         * Toggle rows encode the state read at build time as "1" or "0", and that same state is
         * handed to InvertedToggleAction together with f.
         */
        fun t(t: String, d: String, on: Boolean, f: suspend (Boolean) -> Unit) =
            add("T", listOf(t, d, if (on) "1" else "0"), InvertedToggleAction(f, on)::invoke)
        /**
         * Only the first 63 options are kept, so an option index stays below 64 and survives the
         * row*64+option packing. Each option passes through PipeToSlashMapper before being joined
         * with "|". sel may be -1 when no option matches.
         */
        fun c(t: String, opts: List<String>, sel: Int, f: suspend (Int) -> Unit) =
            add("C", listOf(t, opts.take(63).joinToString("|", transform = PipeToSlashMapper), sel.toString()), IndexedSuspendAction(opts, f)::invoke)
    }

    // ── LOOKS ──────────────────────────────────────────────────────────────

    internal val ACCENTS = listOf(
        0xFF00FF9DL to "Mint", 0xFF7C5CFCL to "Violet", 0xFF5BA8FFL to "Sky",
        0xFF00E5FFL to "Cyan", 0xFFFF8A3DL to "Orange", 0xFFFFD700L to "Gold",
        0xFFFF5A5AL to "Red", 0xFFFF2D6FL to "Rose", 0xFF14FE17L to "Lime",
        0xFFFFFFFFL to "White",
    )
    /**
     * Labels paired with the car UI scale multiplier; the selection is found by nearness rather
     * than equality, because the stored value is a float.
     */
    internal val UI_SCALES = listOf(
        "COMPACT 85%" to 0.85f, "STANDARD 100%" to 1.0f,
        "LARGE 115%" to 1.15f, "XL 130%" to 1.3f,
    )
    /**
     * Text size labels paired with font multipliers, matched the same way as UI_SCALES.
     */
    internal val FONT_SCALES = listOf("NORMAL" to 1.0f, "LARGE" to 1.15f, "XL" to 1.3f)
    /**
     * Stored map theme key first, display label second; the key is compared with the map prefs'
     * themeMode.
     */
    internal val MAP_THEMES = listOf(
        "follow" to "FOLLOW AMNI-DRIVE", "light" to "ALWAYS LIGHT",
        "dark" to "ALWAYS DARK", "sunset" to "SUNSET AUTO",
    )
    /**
     * Stored voice mode key first, label second, matched against voiceMode.
     */
    internal val VOICE_MODES = listOf(
        "all" to "ALL TURNS & ALERTS", "alerts" to "ALERTS ONLY", "mute" to "MUTED",
    )
    /**
     * Unlike the lists above, the label comes first here and the stored key second, matched
     * against aaPathMode.
     */
    internal val PATHS = listOf("AUTO" to "auto", "RIDE (A)" to "ride", "OWN (B)" to "own")

    /**
     * Reads one snapshot of the theme with first(), so the rows reflect that snapshot until the
     * next build.
     */
    private suspend fun looks(r: Rows, app: AmniDriveApp) {
        // Snapshot taken once; every row below uses this value.
        val th = app.themeStore.theme.first()
        val ts = app.themeStore
        r.h("Theme & layout")
        // While a custom accent is set, -1 is passed so no preset appears selected.
        r.c(
            "Theme (${AmniPreset.entries.size})",
            AmniPreset.entries.map { it.label },
            if (th.accent == null) th.preset.ordinal else -1,
        ) { i -> PresetSetter(ts)(i) }
        // indexOfFirst returns -1 when the accent is null or not one of ACCENTS, so no color is
        // marked.
        r.c("Custom accent color", ACCENTS.map { it.second }, ACCENTS.indexOfFirst { it.first == th.accent }) { i ->
            AccentSetter(ts, th)(i)
        }
        // The stored dockPosition is used directly as the option index: 0 is LEFT RAIL, 1 BOTTOM
        // DOCK, 2 RIGHT RAIL.
        r.c("Dock", listOf("LEFT RAIL", "BOTTOM DOCK", "RIGHT RAIL"), th.dockPosition) { DockPositionSetter(ts)(it) }
        r.c("Tile layout", TileLayout.entries.map { it.label.uppercase() }, th.tileLayout.ordinal) {
            TileLayoutSetter(ts)(it)
        }
        // tileScale likewise is the option index: 0 COMPACT, 1 COZY, 2 BIG.
        r.c("Tile size", listOf("COMPACT", "COZY", "BIG"), th.tileScale) { setScale(ts, it) }

        r.h("Accessibility & comfort")
        // Example: a stored 1.12 is within 0.04 of 1.15, so LARGE 115% is selected; a value 0.04
        // or more from every entry gives -1.
        r.c("Car screen size", UI_SCALES.map { it.first }, UI_SCALES.indexOfFirst {
            kotlin.math.abs(th.carUiScale - it.second) < 0.04f
        }) { i -> setCarUiScale(ts, i) }
        r.c("Text size", FONT_SCALES.map { it.first }, FONT_SCALES.indexOfFirst {
            kotlin.math.abs(th.fontScale - it.second) < 0.04f
        }) { i -> setFontScale(ts, i) }
        // Toggles pass the current boolean so the row shows "1" or "0".
        r.t(
            "High contrast mode",
            "Pure black and white surfaces, crisp borders, and stronger legibility for sun glare or low vision.",
            th.highContrast,
        ) { setHighContrast(ts, it) }
        r.t("Large touch targets", "Extra padding on dash buttons for bumpy roads or gloves.", th.largeTargets) {
            setLargeTargets(ts, it)
        }
        r.t("Reduce motion", "Turns off animated weather and extra motion.", th.reduceMotion) {
            setReduceMotion(ts, it)
        }
        // cornerStyle is the option index: 0 SHARP, 1 ROUNDED, 2 SOFT.
        r.c("Corner style", listOf("SHARP", "ROUNDED", "SOFT"), th.cornerStyle) { setCornerStyle(ts, it) }
        r.t("Weather background", "Live rain and snow behind the dashboard, from your GPS location.", th.weatherBg) {
            setWeather(ts, it)
        }
        r.c("App launcher shape", AppLauncherShape.entries.map { it.label.uppercase() }, th.appShape.ordinal) {
            AppShapeSetter(ts)(it)
        }
        // basemap is shifted by one for display: a stored -1 shows as index 0, AUTO - MATCH THEME,
        // and a stored 0 as DARK. BasemapSetter receives the displayed index.
        r.c("Map style", listOf("AUTO - MATCH THEME", "DARK", "LIGHT", "SATELLITE"), th.basemap + 1) {
            BasemapSetter(ts)(it)
        }
    }

    // ── AMNI-MAP ──────────────────────────────────────────────────────────

    private suspend fun map(r: Rows, app: AmniDriveApp) {
        // Theme snapshot, needed only to tell whether the current palette is light.
        val th = app.themeStore.theme.first()
        // Computed from the preset and accent and passed to HeliumMapUpdate along with each edit.
        val light = paletteFor(th.preset, th.accent).isLight
        // Returns the loaded map prefs, whose fields supply each row's current value.
        val st = AmniMapStudio.ensureLoaded(app)
        // Applies one edit to the stored map prefs.
        val u: ((AmniMapPrefs) -> AmniMapPrefs) -> Unit = HeliumMapUpdate(app, light)

        // A themeMode missing from MAP_THEMES gives -1, so nothing is selected.
        r.c("Map theme", MAP_THEMES.map { it.second }, MAP_THEMES.indexOfFirst { it.first == st.themeMode }) { i ->
            heliumSettingsMapTheme(i, u)
        }

        r.h("3D world & camera")
        // Most toggles apply a single-field copy through u; tilt, look and the choosers below go
        // through helper functions instead.
        r.t("Heading up", "3D view looks ahead in your direction instead of north up.", st.headingUp) { on ->
            u { p -> p.copy(headingUp = on) }
        }
        // Tilt changes go through PerspectivePrefsUpdater rather than a direct copy.
        r.t("3D camera tilt", "Tilts the horizon forward while driving and routing.", st.perspective3d) { on ->
            PerspectivePrefsUpdater(u)(on)
        }
        r.t("3D buildings", "City skylines and landmarks.", st.buildings3d) { on -> u { p -> p.copy(buildings3d = on) } }
        r.t("3D trees", "Woodlands, parks and street trees.", st.trees3d) { on -> u { p -> p.copy(trees3d = on) } }
        r.t("3D bridges & overpasses", "Raised highway spans and piers.", st.bridges3d) { on -> u { p -> p.copy(bridges3d = on) } }
        r.t("Terrain shading", "Hills and elevation shading.", st.terrain) { on -> u { p -> p.copy(terrain = on) } }
        r.t("Live traffic", "Congestion colors and live arrival delays.", st.traffic) { on ->
            u { p -> p.copy(traffic = on) }
        }

        // LOOKS pairs a stored look key with its label; the count is shown in the title.
        r.c(
            "Map style (${AmniMapStudio.LOOKS.size})",
            AmniMapStudio.LOOKS.map { it.second },
            AmniMapStudio.LOOKS.indexOfFirst { it.first == st.look },
        ) { i -> LookPrefsUpdater(u)(i) }

        // Vehicles are matched by key against st.vehicle.
        r.c(
            "3D vehicle (${AmniMapStudio.VEHICLES.size})",
            AmniMapStudio.VEHICLES.map { it.second },
            AmniMapStudio.VEHICLES.indexOfFirst { it.first == st.vehicle },
        ) { i -> heliumSettingsMapVehicle(i, u) }
        // Paints are matched by their hex key against paintHex.
        r.c(
            "Vehicle paint",
            AmniMapStudio.PAINTS.map { it.second },
            AmniMapStudio.PAINTS.indexOfFirst { it.first == st.paintHex },
        ) { i -> heliumSettingsMapPaint(i, u) }

        r.h("Routing & voice")
        r.t("Avoid highways", "Prefer local and scenic roads.", st.avoidHighways) { on -> u { p -> p.copy(avoidHighways = on) } }
        r.t("Avoid tolls", "Route around toll roads and bridges.", st.avoidTolls) { on -> u { p -> p.copy(avoidTolls = on) } }
        // voiceMode is matched against the VOICE_MODES keys.
        r.c(
            "Voice",
            VOICE_MODES.map { it.second },
            VOICE_MODES.indexOfFirst { it.first == st.voiceMode },
        ) { i -> heliumSettingsMapVoice(i, u) }
    }
    // ── UPDATES ───────────────────────────────────────────────────────────

    private fun updates(r: Rows, ctx: Context) {
        // Reads the current state value without suspending, so this tab shows whatever the last
        // check left, including the one onShow may still be running.
        val s = OtaUpdater.state.value
        // Null when no release for this app is known.
        val m = s.selfRelease

        r.h("Amni-Drive updates")
        // Three cases: update available with a release gives "ready", no release gives the default
        // source line, otherwise "up to date". The status flag is simply the opposite of
        // selfUpdateAvailable.
        r.i(
            "Amni-Drive v${s.currentVersionName} (build ${s.currentVersionCode})",
            if (s.selfUpdateAvailable && m != null)
                "New version v${m.versionName} (build ${m.versionCode}) is ready."
            else if (m == null) "Updates come from vendor.example."
            else "Up to date. Latest on vendor.example is v${m.versionName}.",
            !s.selfUpdateAvailable,
        )
        // Release notes become a note row only when they are not blank.
        m?.notes?.takeIf { it.isNotBlank() }?.let { r.n(it) }
        // Example: progress 0.437 shows "43%"; the value is clamped to 0..100.
        s.downloadingId?.let { id ->
            r.i("Downloading $id", "${(s.downloadProgress * 100).toInt().coerceIn(0, 100)}%", null)
        }
        s.statusMsg?.let { r.n(it) }
        s.errorMsg?.let { r.i("Problem", it, false) }

        // The install button needs both the flag and a release to install.
        if (s.selfUpdateAvailable && m != null) {
            r.b("Install update", "Amni-Drive v${m.versionName}", "INSTALL") { ctx.remoteReleaseInstall(m) }
        }
        // The label shows CHECKING... while a check is running; the row is always present.
        r.b("Check for updates", "", if (s.checking) "CHECKING..." else "CHECK NOW") { ctx.startUpdateCheck() }
        // Shown only while an install waits for the system's confirmation step.
        if (s.pendingInstallApkPath != null) {
            r.b("Finish install", "Android needs one more tap to finish.", "FINISH") { ctx.resumePendingInstall() }
        }
        // Opens the browser as a new task through open, which reports failure instead of throwing.
        r.b("Website", "https://vendor.example/drive", "OPEN") {
            open(ctx, Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/drive")))
        }
        // Reflects and toggles the automatic check setting held in the updater state.
        r.t(
            "Check for updates automatically",
            "Checks vendor.example every 6 hours. Every download is checked before it installs.",
            s.autoCheckEnabled,
        ) { ctx.autoCheckToggle(it) }

        r.h("Amni apps for your car")
        // When the updater knows no apps, the fallback catalog is shown with installed false,
        // version code 0 and no version name.
        val cat = s.apps.ifEmpty {
            OtaUpdater.FALLBACK_CATALOG.map { OtaUpdater.CompanionAppStatus(it, false, 0L, null) }
        }
        cat.forEach { st ->
            val app = st.app
            // Falls back to the version code when no name is known: a null name with code 12 gives
            // "v12".
            val installed = "v${st.installedVersionName ?: st.installedVersionCode}"
            // The first matching case wins: an update beats installed, installed beats prebundled,
            // and so on.
            val line = when {
                st.updateAvailable ->
                    "Installed $installed, v${app.versionName} available."
                st.installed ->
                    "Installed $installed."
                st.prebundled ->
                    "Built into Amni-Drive: v${app.versionName}, installs offline."
                // Size is in whole megabytes by integer division: 5,500,000 bytes gives 5 MB. A
                // size of 0 or less omits it.
                app.versionName.isNotBlank() ->
                    "Available: v${app.versionName}" +
                        if (app.size > 0) ", ${app.size / 1024 / 1024} MB." else "."
                else -> "From vendor.example."
            }
            r.b(
                app.name,
                "${app.blurb} $line",
                when {
                    // The app currently downloading shows its percent in place of the button
                    // label.
                    s.downloadingId == app.id ->
                        "${(s.downloadProgress * 100).toInt()}%"
                    st.updateAvailable -> "UPDATE"
                    st.installed -> "OPEN"
                    else -> "INSTALL"
                }
            ) {
                // One action for every label; installOrOpen receives both the status and the
                // catalog entry.
                ctx.installOrOpen(st, app)
            }
        }
    }

    // ── NAV ───────────────────────────────────────────────────────────────

    private suspend fun nav(r: Rows, app: AmniDriveApp) {
        // Config snapshot read once for this build.
        val cfg = app.configStore.config.first()
        val cs = app.configStore
        r.h("Navigation")
        // Each nav toggle writes through its own helper with the config store.
        r.t("Voice guidance", "Spoken turn-by-turn directions. Music gets quieter while it speaks.", cfg.voiceNav) {
            heliumNavVoice(cs, it)
        }
        r.t("Message banner", "New texts show the sender and app on the dash with a READ button.", cfg.msgBanner) {
            heliumNavMsgBanner(cs, it)
        }
        r.t("Read messages aloud", "Speaks new messages without a tap.", cfg.msgAutoRead) {
            heliumNavMsgAutoRead(cs, it)
        }
        r.t(
            "Full screen",
            "Hides Android's status and navigation bars while driving. Swipe from an edge to see them.",
            cfg.huFullscreen,
        ) { heliumNavHuFullscreen(cs, it) }
        // Information only; there is no setting behind it.
        r.n("Rerouting is always on: if you drift 60 m (200 ft) off the route for 3 GPS fixes, a fresh route is pulled.")
    }

    // ── AUTO-START ────────────────────────────────────────────────────────

    private suspend fun auto(r: Rows, ctx: Context, app: AmniDriveApp) {
        // Config snapshot read once for this build.
        val cfg = app.configStore.config.first()
        val cs = app.configStore
        r.h("Auto-start")
        // Each toggle writes through a setter object built around the config store.
        r.t("Start on power", "Plug the phone into the car and the dash opens by itself.", cfg.autoStartOnPower) {
            AutoPowerSetter(cs)(it)
        }
        r.t(
            "Start on Bluetooth",
            "The dash opens when the phone connects to your car stereo. Pick your car below so headphones don't trigger it.",
            cfg.autoStartOnBluetooth,
        ) { AutoBtSetter(cs)(it) }
        r.t("Car mode", "Also switches Android into car mode when you connect.", cfg.autoEnterCarMode) {
            AutoCarModeSetter(cs)(it)
        }
        // The header gains " - set" once a car MAC is stored.
        r.h("My car's Bluetooth" + if (cfg.carBtMac.isNotBlank()) " - set" else "")
        // Paired devices; empty when Bluetooth is missing or not permitted.
        val devices = runCatching {
            val bm = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            bm.adapter?.bondedDevices?.toList() ?: emptyList()
        }.getOrDefault(emptyList())
        // The hint appears only when the list is empty, whatever the cause.
        if (devices.isEmpty()) {
            r.n("No paired Bluetooth devices found. Pair your car first, or allow Nearby devices.")
        }
        // Each bonded device becomes its own button row.
        for (d in devices) {
            // Read under runCatching; on failure the address is the empty string.
            val mac = runCatching { d.address }.getOrDefault("")
            // MACs are compared without regard to case.
            val mine = mac.equals(cfg.carBtMac, ignoreCase = true)
            // Falls back to the MAC when the name can't be read or is null.
            val name = runCatching { d.name }.getOrNull() ?: mac
            // CarMacSelection is told whether this device is the current pick as well as its MAC.
            r.b(name, mac, if (mine) "MY CAR" else "PICK") { CarMacSelection(cs, mine, mac)() }
        }
        // The overlay button appears only while the permission is missing.
        if (!overlayOk(ctx)) {
            r.b("Allow display over other apps", "Needed so the dash can open while the phone is locked.", "ALLOW") {
                openOverlayPermissionSettings(ctx)
            }
        }
        r.n("Connect and the dash opens. A background watch service keeps this working and restarts after the phone reboots.")
    }

    // ── AMNI WIRE ─────────────────────────────────────────────────────────

    @Volatile private var lastProbe = 0L

    /**
     * Builds the readiness panel; runs the probe and the tracker start as side effects of
     * rendering.
     */
    private suspend fun wire(r: Rows, ctx: Context, app: AmniDriveApp) {
        val cfg = app.configStore.config.first()
        // Probe car apps and refresh the engine at most every 2.3 s.
        val now = System.currentTimeMillis()
        // Example: builds at t and t+1000 ms probe only once; a build must come more than 2300 ms
        // after the last probe to probe again.
        if (now - lastProbe > 2300L) {
            // The timestamp is stored before probing.
            lastProbe = now
            CarApps.probe()
            CarEngine.refresh(ctx)
        }

        // Readiness panel: each permission and engine gate shows its state here.
        r.h("Car readiness")
        // Permission and the last known fix together decide the location text.
        val locOn = LocationTracker.hasLocationPermission(ctx)
        val warm = app.tracker.location.value
        // Start the tracker once per process when location is granted
        // but there is no fix yet.
        if (locOn && warm == null && !trackerKicked) {
            trackerKicked = true
            // Also refreshes the probe service's foreground state after starting the tracker.
            runCatching { app.tracker.start(); AoaProbeService.refreshForeground(ctx) }
        }
        r.i(
            "Location",
            when {
                // Accuracy is truncated to whole metres.
                locOn && warm != null ->
                    "Locked: ${warm.provider}, about ${warm.accuracy.toInt()} m. Maps and routing are ready."
                // Granted but no fix yet.
                locOn -> "Granted, waiting for a GPS fix."
                else -> "Not granted yet. Maps and turn-by-turn need it."
            },
            locOn,
        )
        // The grant button appears only while location is not granted.
        if (!locOn) r.b("Grant location", "For maps and routing.", "GRANT") {
            requestLocationPermission(ctx)
        }
        // Android Auto may take the USB link first; report whether it is
        // installed and enabled.
        val aaApp = runCatching {
            ctx.packageManager.getApplicationInfo("com.google.android.projection.gearhead", 0).enabled
        }.getOrNull()
        r.i(
            "Android Auto app",
            when (aaApp) {
                true -> "Turned on. It may take the USB link first. Turn it off or clear its defaults in App info."
                false -> "Turned off. Amni-Drive takes the USB link."
                null -> "Not installed. Amni-Drive takes the USB link."
            },
            aaApp != true,
        )
        // The app info button is offered whether the app is enabled or disabled, but not when it
        // is absent.
        if (aaApp != null) {
            r.b("Android Auto app info", "Turn it off or clear defaults. No computer needed.", "APP INFO") {
                heliumWireAppInfo(ctx)
            }
        }
        // Overlay = the ability to open apps while the phone is locked behind the dash.
        val over = overlayOk(ctx)
        r.i(
            "Open apps from the car",
            if (over) "Allowed. The dash can wake music and apps."
            else "Allow 'Display over other apps' so the car screen can open music and apps while the phone is locked.",
            over,
        )
        if (!over) r.b("Allow display over other apps", "", "ALLOW") {
            heliumWireOverlayPermission(ctx)
        }
        // Car app engine state.
        val step = CarEngine.step.value
        // Only the RUNNING step counts as on.
        val eng = step == CarEngine.Step.RUNNING
        // The hint and button label both come from the current step; tapping hands control to
        // CarEngine.tap.
        r.b("Car app engine", (if (eng) "ON. " else "OFF. ") + step.hint, step.button) { CarEngine.tap(ctx) }
        // This note appears only while the engine is not running.
        if (!eng) r.n("No Shizuku? From a computer you can also run: adb shell 'CLASSPATH=\$(pm path com.lordavex.drive|head -1|cut -d: -f2) setsid app_process / com.lordavex.drive.shell.ShellAngel </dev/null >/dev/null 2>&1 &'")
        // Voice search uses this phone's speech service.
        val mic = VoiceSearch.hasMicPermission(ctx)
        r.i(
            "Car voice",
            if (mic && VoiceSearch.available(ctx)) "Ready. Tap the mic on the car screen to speak."
            else if (mic) "Microphone allowed, but no speech service was found."
            else "Needs microphone permission once on the phone.",
            mic,
        )
        // Exactly one of the two buttons is shown: grant when the permission is missing, test
        // otherwise.
        if (!mic) r.b("Grant microphone", "", "GRANT") { heliumWireRecordAudio(ctx) }
        else r.b("Test car voice", "Say something and it shows what it heard.", "TEST") { heliumWireVoice(ctx) }
        // Sign-ins for the car's web apps.
        r.h("Car web sign-ins")
        r.n("Sign in once on the phone with your keyboard and autofill. The car's media box shares the same sign-in.")
        // -1 means nothing is preselected; getOrNull ignores an index past the catalog.
        r.c("Sign in to", WebAppEntry.CATALOG.map { it.label }, -1) { i ->
            WebAppEntry.CATALOG.getOrNull(i)?.let { openWebLogin(ctx, it) }
        }
        // Phone certificate that factory head units ask for.
        r.h("Phone certificate (factory head units)")
        // Certificate status is read fresh on every build.
        val cert = AaCertStore.status(ctx)
        // A null last status counts as 0, meaning no refusal recorded.
        val auth = AaCertStore.lastAuthStatus ?: 0
        // OK needs a verified root, an unexpired certificate and no recorded refusal.
        val certOk = cert.googleRootVerified && !cert.expired && auth == 0
        // Example: source IMPORTED, verified, not expired, auth 3 gives "IMPORTED, valid until
        // ..., Google root verified. Last car refusal: status 3." with the status shown as not OK.
        r.i(
            "Certificate",
            cert.source
                .let { if (it == "DOWNLOADED" || it == "IMPORTED") {
                    "${it}, valid until ${cert.expiryLabel()}, Google root " +
                        "${if (cert.googleRootVerified) "verified" else "not verified"}" +
                        if (cert.expired) " (EXPIRED)" else ""
                } else "Built-in fallback. Factory head units usually need the Android Auto certificate." } +
                if (auth != 0) ". Last car refusal: status $auth." else "",
            certOk,
        )
        r.b("Download certificate", "Downloads it and checks it against Google's root.", "DOWNLOAD") {
            startCertificateDownload(ctx)
        }
        r.b("Import certificate file", "Opens the classic page to pick a PEM or P12 file.", "IMPORT") {
            classicWire(ctx)
        }
        // Clearing is offered only when a non-fallback source is in use.
        if (cert.source != "FALLBACK") {
            r.b("Clear certificate", "Go back to the built-in fallback.", "CLEAR") { clearCertificate(ctx) }
        }
        // Wireless Android Auto: Bluetooth pairs, Wi-Fi carries.
        r.h("Wireless Android Auto")
        // Current wireless service state; phase, SSID, log and running flag feed the rows below.
        val wl = WirelessAaService.state.value
        r.i(
            "Status: ${wl.phase}",
            buildString {
                // The SSID is prefixed only when it is not blank.
                if (wl.ssid.isNotBlank()) append("Wi-Fi: ${wl.ssid}. ")
                append(wl.lastLog)
            },
            wl.running,
        )
        // Title and button both follow the running flag; the action toggles the service.
        r.b(
            if (wl.running) "Stop wireless Android Auto" else "Start wireless Android Auto",
            "Bluetooth plus Wi-Fi port 5277.",
            if (wl.running) "STOP" else "START",
        ) {
            toggleWirelessAa(ctx)
        }
        r.b("Connect over Wi-Fi", "To 192.168.43.1:5277. Use the classic page to type another address.", "CONNECT") {
            connectWirelessTcp(ctx)
        }
        r.b("Other address", "", "CLASSIC") { classicWireRetry(ctx) }

        // Phone audio to the car speakers over USB or Wi-Fi.
        val audioArmed = AaAudioStreamer.armed.value
        r.h("Car speaker audio over USB / Wi-Fi")
        r.i(
            "Audio bridge",
            when {
                AaAudioStreamer.streaming.value -> "Playing through the car speakers now."
                audioArmed -> "On. Music and navigation play through the car's USB or Wi-Fi audio."
                else -> "Optional. Needed for cars that mute Bluetooth when Android Auto connects (Honda, VW/Audi, GM, Ford, many aftermarket units)."
            },
            audioArmed,
        )
        r.b(if (audioArmed) "Turn off audio bridge" else "Turn on audio bridge", "", if (audioArmed) "TURN OFF" else "TURN ON") {
            toggleAudioCapture(ctx)
        }

        r.h("Connection path")
        r.n("AUTO (default): uses Amni-Drive's own USB link when Android Auto isn't projecting, or rides Android Auto when it is. OWN: always take the USB link directly.")
        // A stored mode not in PATHS gives -1, so nothing is selected.
        r.c(
            "Mode",
            PATHS.map { it.first },
            PATHS.indexOfFirst { it.second == cfg.aaPathMode },
        ) { i -> setPathModeAt(app, i) }
        r.b("Start full car screen", "Starts the virtual display for the car.", "START") {
            (ctx.applicationContext as AmniDriveApp).startAaPath(ctx)
        }
        // Stores "own" first and then starts the path, so the start sees OWN mode.
        r.b("Take USB link now", "Sets mode to OWN and claims USB.", "CLAIM") {
            app.configStore.setAaPathMode("own"); app.startAaPath(ctx)
        }
        r.b("Check connection now", "Runs the connection watcher once.", "CHECK") {
            AoaProbeService.poll(ctx)
        }

        // Dev bridge over the network, with its access token.
        r.h("Mesh dev bridge")
        r.n("HTTP on port 7931 on every network (Meshnet or LAN) for debugging over the network.")
        // The token is shown as a neutral status row on the screen.
        r.i("Token", MeshDevBridgeService.token(ctx), null)
        r.b("Start bridge", "", "START") { startMeshDevBridge(ctx) }
        r.b("Stop bridge", "", "STOP") { stopMeshDevBridge(ctx) }
    }

    /**
     * Set once per process by wire; never reset in this object.
     */
    @Volatile internal var trackerKicked = false

    // ── CAR / USB ─────────────────────────────────────────────────────────

    private fun car(r: Rows, ctx: Context) {
        // Instruction text and one settings button; nothing here reads state.
        r.h("Android Auto - car & head unit server")
        r.n("Factory cars often hide sideloaded car apps. The phone's head unit server and Desktop Head Unit on a computer can prove Amni-Drive works.")
        r.b("Android Auto settings", "", "OPEN") {
            openCarSettings(ctx)
        }
        r.h("Path A - head unit server")
        r.n("1. Open Android Auto on the phone, menu, Start head unit server. 2. Developer settings: Unknown sources on, Application mode Developer. 3. On the computer run the Desktop Head Unit. 4. Accept the prompts, then open Apps, Amni Drive.")
        r.h("Path B - real car")
        r.n("1. Unknown sources on, Customize launcher, turn on Amni Drive if listed. 2. Unplug for 10 seconds, plug in, open the Apps grid. 3. If it's still missing, the car is hiding apps that aren't from Play.")
    }

    // ── LINK ──────────────────────────────────────────────────────────────

    private fun link(r: Rows, ctx: Context) {
        // Instruction text plus a button into the link settings.
        r.h("Amni Link - Android head units")
        r.n("Streams the full Amni-Drive screen to an Android head unit or tablet on the same Wi-Fi (control port 17321, video port 17322).")
        r.b("Amni Link", "", "OPEN") { openLinkSettings(ctx) }
        r.n("1. Put the phone and head unit on the same network (the phone hotspot works). 2. Phone: Amni Link, PHONE HOST. 3. Head unit: install the same app, Amni Link, HEAD-UNIT RECEIVER, tap the phone. 4. The dash fills the screen and touch works.")
        r.n("You can also set Amni-Drive as the head unit's default launcher to run real apps with no streaming.")
    }

    // ── ABOUT ─────────────────────────────────────────────────────────────

    private fun about(r: Rows, ctx: Context) {
        // The version text here is a fixed string, not read from the updater.
        r.h("About")
        r.i(
            "Amni-Drive v1.16.10 (build 115)",
            "USB and wireless car dash with the Amni-Map 3D map, your phone's music apps, car speaker audio, and private bug reports.",
            null,
        )
        r.b("Setup guide", "Walk through setup and connecting again.", "OPEN") {
            // NEW_TASK is needed because ctx may not be an activity.
            ctx.startActivity(Intent(ctx, SetupActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        // Opens the classic settings on its ABOUT page.
        r.b("Report a bug", "Sends a log with personal data removed.", "REPORT") {
            classic(ctx, "ABOUT")
        }
        r.b("Set as default launcher", "For a dedicated head unit or tablet.", "SET") {
            AboutRoleHome(ctx)()
        }
        // Opens the classic screen with no page extra.
        r.b("Classic settings", "The older settings screen, with every page.", "OPEN") {
            ctx.startActivity(Intent(ctx, com.lordavex.drive.ui.SettingsActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        r.n("Bug reports remove GPS coordinates, searches, addresses, tokens, device addresses and personal data before sending.")
        r.n("Map data (c) OpenStreetMap contributors. Tiles OpenFreeMap and Esri. Routing OSRM. Weather Open-Meteo. vendor.example")
    }

    // ── shared actions ────────────────────────────────────────────────────

    /** Starts [i] as a new task; false when it could not be started. */
    internal fun open(ctx: Context, i: Intent): Boolean =
        runCatching { ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess

    /** Opens a page of the classic settings screen. */
    internal fun classic(ctx: Context, page: String): Boolean =
        open(ctx, Intent(ctx, SettingsActivity::class.java).putExtra("amni_settings_tab", page))

    /**
     * Opens the system app details page for pkg, through open so failures return false.
     */
    internal fun appInfo(ctx: Context, pkg: String): Boolean =
        open(ctx, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$pkg")))

    /** Asks for [perms] from an activity, or opens this app's info page otherwise. */
    internal fun perm(ctx: Context, perms: Array<String>) {
        // Only an Activity can show the permission request; any other context falls back to this
        // app's info page, where permissions can be granted by hand.
        val a = ctx as? Activity
        if (a != null) ActivityCompat.requestPermissions(a, perms, 7)
        else appInfo(ctx, ctx.packageName)
    }

    /**
     * Asks the system whether this app may draw over other apps; auto and wire both use it to
     * decide which rows to show.
     */
    private fun overlayOk(ctx: Context): Boolean = Settings.canDrawOverlays(ctx)

}
