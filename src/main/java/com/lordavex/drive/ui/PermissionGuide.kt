/*
 * Builds the wizard's permission rows for the running SDK, reads each row's live state from the
 * OS, and opens the runtime dialog, engine start or system screen that grants it. "Skip for now"
 * choices are stored per row in private shared preferences, keyed by the enum constant's name.
 * PermissionGuideList rebuilds its granted and skipped maps from these probes when the caller's
 * refreshTick, its own skip counter or the car-app readiness flow changes. From those maps it
 * derives a Summary and the next pending row, then draws a progress header and one PermRow per
 * item. PermRow chooses a side-by-side or stacked layout and delegates to PermRowBody and
 * PermRowButtons, whose taps call back into grant and setSkipped.
 */
package com.lordavex.drive.ui

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

import androidx.core.content.ContextCompat

import com.lordavex.drive.launcher.CarApps
import com.lordavex.drive.launcher.MirrorTouch
import com.lordavex.drive.launcher.RealApps
import com.lordavex.drive.media.AmniNotifListener
import com.lordavex.drive.media.MediaSessionBridge
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Widgets
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The permission brain for the welcome wizard: the rows to show, their live grant state, the
 * screens that grant them and the persisted "skip" choice.
 *
 * The UI shows `title` + `why` rather than an OS permission name.
 */
object PermissionGuide {

    /** The permission rows, in display order. */
    enum class Id { LOCATION, NOTIFICATIONS, NEARBY, MIC, OVERLAY, MEDIA_ACCESS, ENGINE, ACCESSIBILITY, INSTALL, BATTERY }

    /**
     * One row's data; its id is the key the probes, the grant flow and the skip prefs all switch
     * on.
     */
    data class Item(val id: Id, val emoji: String, val title: String, val why: String, val optional: Boolean)

    /**
     * The counts are disjoint when built by summarize: a row that is both granted and skipped
     * counts only as granted. So pending cannot drop below zero for summarize's output.
     */
    data class Summary(val granted: Int, val skipped: Int, val total: Int) {
        /** Rows that are neither granted nor skipped. */
        val pending get() = total - granted - skipped
        /**
         * For example, granted 7, skipped 3, total 10 gives pending 0, so done is true even though
         * three rows were never granted.
         */
        val done get() = pending <= 0
    }

    /** The rows to show, in order; rows that need a newer SDK are left out. */
    fun items(sdk: Int = Build.VERSION.SDK_INT): List<Item> = buildList {
        // Location, microphone and the non-dialog rows are listed on every SDK. The two gated rows
        // use the same API levels that runtimePerms and isGranted check.
        add(Item(Id.LOCATION, "📍", "Location", "Live map, heading and turn-by-turn need your GPS.", optional = false))
        // POST_NOTIFICATIONS only exists as a runtime permission from API 33. Below that the row
        // is dropped here, and isGranted reports it as granted.
        if (sdk >= 33) add(Item(Id.NOTIFICATIONS, "🔔", "Notifications", "Shows the drive-session and Wi-Fi/USB link notices the car connection runs on.", optional = false))
        if (sdk >= 31) add(Item(Id.NEARBY, "🔵", "Nearby devices (Bluetooth)", "Pairs with your car stereo or wireless Android Auto adapter.", optional = false))
        add(Item(Id.MIC, "🎤", "Microphone", "Voice destination and song search from the car screen.", optional = true))
        add(Item(Id.OVERLAY, "🪟", "Display over other apps", "Lets Amni-Drive come up on its own when you plug in with the phone locked.", optional = false))
        add(Item(Id.MEDIA_ACCESS, "🎵", "Media & notification access", "Reads and controls what Spotify, YouTube Music and others are playing, plus message banners.", optional = false))
        add(Item(Id.ENGINE, "🚗", "Real apps on the car screen", "Needs the car app engine so Spotify, YouTube Music and other installed apps run as the real app, not a mirror.", optional = true))
        add(Item(Id.ACCESSIBILITY, "👆", "Touch for shared screen", "Only used if you choose screen sharing instead of the engine: lets car touches reach the phone app.", optional = true))
        add(Item(Id.INSTALL, "⬇", "Install updates", "Lets Amni-Drive install its own signed updates and the Amni companion apps.", optional = true))
        add(Item(Id.BATTERY, "🔋", "Keep running in background", "Stops battery saver from killing the car link mid-drive.", optional = true))
    }

    /** Summarize a list of per-item (granted, skipped) pairs. */
    fun summarize(states: List<Pair<Boolean, Boolean>>): Summary =
        Summary(states.count { it.first }, states.count { !it.first && it.second }, states.size)

    /** The FIRST item that still needs attention (not granted and not skipped), else null. */
    fun <T> nextPending(list: List<T>, granted: (T) -> Boolean, skipped: (T) -> Boolean): T? =
        list.firstOrNull { !granted(it) && !skipped(it) }

    // ── Android-touching probes. ──

    private fun has(ctx: Context, perm: String) =
        ContextCompat.checkSelfPermission(ctx, perm) == PackageManager.PERMISSION_GRANTED

    /** The runtime permissions one row asks for together, or null for the non-dialog rows
     *  (overlay, media access, engine, accessibility, install, battery) which each have a
     *  dedicated system screen instead. */
    fun runtimePerms(id: Id, sdk: Int = Build.VERSION.SDK_INT): Array<String>? = when (id) {
        // Both location permissions are requested in one dialog, but isGranted checks only the
        // fine one. A user who allows approximate location only leaves the row pending.
        Id.LOCATION -> arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        // The null result on older SDKs also makes grant fall through to settingsIntent, which has
        // no entry for these rows. A tap there does nothing, but items() hides the row in that
        // case anyway.
        Id.NOTIFICATIONS -> if (sdk >= 33) arrayOf(Manifest.permission.POST_NOTIFICATIONS) else null
        Id.NEARBY -> if (sdk >= 31) arrayOf(Manifest.permission.BLUETOOTH_CONNECT) else null
        Id.MIC -> arrayOf(Manifest.permission.RECORD_AUDIO)
        else -> null
    }

    /** Is our MirrorTouch accessibility service enabled? Reads the secure setting that lists
     *  the enabled services; an unreadable setting counts as not enabled. */
    fun accessibilityOn(ctx: Context): Boolean {
        // The secure setting stores components as "package/class" entries. flattenToString gives
        // the full class name, while the short form abbreviates it to ".Class" when it sits in the
        // app package.
        val id = ComponentName(ctx, MirrorTouch::class.java).flattenToString()
        val shortId = ComponentName(ctx, MirrorTouch::class.java).flattenToShortString()
        return try {
            // A missing setting yields null. It is mapped to an empty string below, and splitting
            // that gives one empty entry that matches neither name, so the result is false.
            val raw = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            // The list may hold either the flattened or the short component name; accept both.
            (raw ?: "").split(':').any { it.equals(id, true) || it.equals(shortId, true) }
        } catch (_: Throwable) { false }
    }

    /** Live grant state, read from the OS. */
    fun isGranted(ctx: Context, id: Id): Boolean = when (id) {
        Id.LOCATION -> has(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
        // Below API 33 there is nothing to ask for, so the row counts as satisfied.
        Id.NOTIFICATIONS -> Build.VERSION.SDK_INT < 33 || has(ctx, Manifest.permission.POST_NOTIFICATIONS)
        // BLUETOOTH_CONNECT is a runtime permission only from API 31, so older devices pass.
        Id.NEARBY -> Build.VERSION.SDK_INT < 31 || has(ctx, Manifest.permission.BLUETOOTH_CONNECT)
        Id.MIC -> has(ctx, Manifest.permission.RECORD_AUDIO)
        Id.OVERLAY -> Settings.canDrawOverlays(ctx)
        Id.MEDIA_ACCESS -> MediaSessionBridge.hasAccess(ctx)
        // Reads the current value of the same flow PermissionGuideList collects as carReady. It
        // only changes after CarApps.probe or the engine start has updated it.
        Id.ENGINE -> CarApps.ready.value
        Id.ACCESSIBILITY -> accessibilityOn(ctx)
        Id.INSTALL -> ctx.packageManager.canRequestPackageInstalls()
        Id.BATTERY -> (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .isIgnoringBatteryOptimizations(ctx.packageName)
    }

    /** The dedicated system screen for the non-dialog rows, or null for the rest. */
    fun settingsIntent(ctx: Context, id: Id): Intent? = when (id) {
        // The "package:" URI targets this app's own entry instead of the list of all apps.
        Id.OVERLAY -> Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${ctx.packageName}"))
        // Deep-link to OUR entry where the Android version offers one (API 30+), else the list.
        Id.MEDIA_ACCESS -> if (Build.VERSION.SDK_INT >= 30) {
            // The action and extra are passed as literal strings. The extra names
            // AmniNotifListener, so the page opens on that listener's toggle.
            Intent("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS")
                .putExtra(
                    "android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME",
                    ComponentName(ctx, AmniNotifListener::class.java).flattenToString(),
                )
        } else {
            Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
        }
        Id.ACCESSIBILITY -> Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
        Id.INSTALL -> Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))
        // Opens the general battery-optimization list; the user still has to find this app in it.
        Id.BATTERY -> Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        else -> null
    }

    // ── Skip persistence ("Skip for now" is kept in prefs). ──
    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("amni_perm_skip", Context.MODE_PRIVATE)
    /**
     * Unset keys read as false, so a row is not skipped until setSkipped stores true. Keys are the
     * enum names, so renaming a constant drops its stored skip.
     */
    fun isSkipped(ctx: Context, id: Id) = prefs(ctx).getBoolean(id.name, false)
    /**
     * apply updates the in-memory prefs at once and writes to disk in the background. A read right
     * after, as in PermissionGuideList, therefore sees the new value.
     */
    fun setSkipped(ctx: Context, id: Id, v: Boolean) = prefs(ctx).edit().putBoolean(id.name, v).apply()

    /**
     * Run the grant flow for one item: the engine start for the engine row, the runtime dialog
     * for the permission rows, a plain `startActivity` of the dedicated screen for everything
     * else.
     */
    fun grant(ctx: Context, id: Id, runtime: (Array<String>) -> Unit) {
        // This check must come first. ENGINE has neither runtime perms nor a settings intent, so
        // without it a tap would silently return.
        if (id == Id.ENGINE) { RealApps.startEngine(ctx); return }
        val perms = runtimePerms(id)
        // The runtime request is handed to the caller's callback rather than run here. The
        // dialog's result then reaches the UI only through the caller's refreshTick.
        if (perms != null) { runtime(perms); return }
        // Rows with no dedicated screen stop here without doing anything.
        val intent = settingsIntent(ctx, id) ?: return
        try {
            // NEW_TASK lets the start succeed when ctx is not an Activity.
            ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Throwable) {
            // Fall back to the generic app-details page; failures there are ignored.
            try {
                // Reached when the dedicated screen cannot be started, for example if the device
                // has no activity for that action.
                ctx.startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:${ctx.packageName}"),
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (_: Throwable) { }
        }
    }
}

/**
 * Shows the permission checklist with a progress header and a "grant next" shortcut. It relies on
 * the caller bumping refreshTick after a dialog or settings screen returns, so that OS-side grants
 * are re-read.
 */
@Composable
fun PermissionGuideList(refreshTick: Int, onRuntime: (Array<String>) -> Unit) {
    val p = LocalAmni.current
    val ctx = LocalContext.current
    // Bumped when a skip flag is toggled so the skip flags are re-read.
    var skipTick by remember { mutableStateOf(0) }

    // Re-probe the car-app state whenever refreshTick changes.
    val carReady by CarApps.ready.collectAsState()
    // Runs on first composition and on every refreshTick change. Its outcome comes back only
    // through carReady.
    LaunchedEffect(refreshTick) { CarApps.probe() }

    // Kept without keys, since the SDK level cannot change while the app runs.
    val items = remember { PermissionGuide.items() }
    // Recompute whenever anything that can change a status flips; carReady
    // keys the granted map so car-app access is re-read once the probe resolves.
    val granted = remember(refreshTick, skipTick, carReady) { items.associate { it.id to PermissionGuide.isGranted(ctx, it.id) } }
    // Not keyed on carReady, because engine readiness does not affect stored skips.
    val skipped = remember(refreshTick, skipTick) { items.associate { it.id to PermissionGuide.isSkipped(ctx, it.id) } }
    // Missing map entries count as false. For example, pairs (T,F), (F,T), (F,F), (T,T) give
    // granted 2, skipped 1, total 4 and pending 1.
    val summary = PermissionGuide.summarize(items.map { (granted[it.id] == true) to (skipped[it.id] == true) })
    // This is the first row in display order that is neither granted nor skipped. It drives both
    // the header shortcut and the highlighted row, and is null once every row is granted or
    // skipped.
    val next = PermissionGuide.nextPending(items, { granted[it.id] == true }, { skipped[it.id] == true })

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Progress header
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The done label counts only grants, with skips listed apart. The pending label shows
            // "7 OF 10 DONE · 2 LEFT" when one of the remaining three is skipped.
            val label = if (summary.done) {
                "ALL SET · ${summary.granted} GRANTED" + if (summary.skipped > 0) " · ${summary.skipped} SKIPPED" else ""
            } else {
                "${summary.granted} OF ${summary.total} DONE · ${summary.pending} LEFT"
            }
            Text(label, color = if (summary.done) p.acc else p.ink,
                fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, modifier = Modifier.weight(1f))
            // The shortcut disappears once no row is pending.
            if (next != null) {
                Box(
                    Modifier.defaultMinSize(minHeight = 40.dp).clip(RoundedCornerShape(10.dp)).background(p.acc).clickable { PermissionGuide.grant(ctx, next.id, onRuntime) }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("GRANT NEXT →", color = if (p.isLight) Color.White else Color(0xFF05070A),
                        fontSize = 10.5.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                }
            }
        }
        // Progress bar
        Box(Modifier.fillMaxWidth().height(5.dp).clip(RoundedCornerShape(99.dp)).background(p.panel2)) {
            // Width is (granted + skipped) / total. For 2 granted, 1 skipped and 4 total, that is
            // 0.75. coerceAtLeast(1) keeps an empty list from dividing by zero.
            Box(Modifier.fillMaxWidth(((summary.granted + summary.skipped).toFloat() / summary.total.coerceAtLeast(1)).coerceIn(0f, 1f)).height(5.dp)
                .clip(RoundedCornerShape(99.dp)).background(p.acc))
        }
        // Each row's skip tap writes the opposite of the value read in this pass, then bumps
        // skipTick. That re-runs both remembered maps, so the row and header update at once.
        items.forEach { it ->
            PermRow(
                item = it,
                ok = granted[it.id] == true,
                skipped = skipped[it.id] == true,
                current = next?.id == it.id,
                onGrant = { PermissionGuide.grant(ctx, it.id, onRuntime) },
                onSkip = { PermissionGuide.setSkipped(ctx, it.id, skipped[it.id] != true); skipTick++ },
            )
        }
    }
}

/**
 * Draws one permission card. Its tint and border show whether the row is granted, skipped or next
 * in line.
 */
@Composable
private fun PermRow(
    item: PermissionGuide.Item, ok: Boolean, skipped: Boolean, current: Boolean,
    onGrant: () -> Unit, onSkip: () -> Unit,
) {
    val p = LocalAmni.current
    // Adaptive: side-by-side on wide cards, stacked (text above full-width
    // buttons) on narrow cards / at large font scale so nothing truncates
    // or overflows the card.
    val fontScale = LocalConfiguration.current.fontScale
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // For example, a 400dp card stacks. A 480dp card at font scale 1.15 stays side by side,
        // but at 1.3 it stacks.
        val stacked = maxWidth < 440.dp || fontScale >= 1.3f
        val shape = RoundedCornerShape(13.dp)
        // Background order: granted rows get the accent tint, then skipped rows get a fainter
        // panel, then open rows. A granted row keeps its accent border even when it is also
        // current.
        val container = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (ok) p.accDim.copy(alpha = 0.55f) else { if (skipped) p.panel2.copy(alpha = 0.45f) else p.panel2.copy(alpha = 0.85f) })
            .border(
                width = if (current) 1.5.dp else 1.dp,
                color = if (ok) p.acc.copy(alpha = 0.65f) else if (current) p.acc else p.hairline,
                shape = shape,
            )
            .padding(12.dp)
        // Wide layout: the body takes the remaining width through weight, so the buttons keep
        // their natural size.
        if (!stacked) {
            Row(container, horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                PermRowBody(Modifier.weight(1f), item, p, ok, skipped)
                PermRowButtons(ok, skipped, p, onGrant, onSkip)
            }
        } else {
            // Stacked layout puts the buttons below the full-width text.
            Column(container, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                PermRowBody(Modifier.fillMaxWidth(), item, p, ok, skipped)
                PermRowButtons(ok, skipped, p, onGrant, onSkip)
            }
        }
    }
}

/**
 * Shows the status dot, title, reason text and an optional skipped tag for one row.
 */
@Composable
private fun PermRowBody(modifier: Modifier, item: PermissionGuide.Item, p: AmniPalette, ok: Boolean, skipped: Boolean) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(
                Modifier
                    .size(22.dp)
                    .clip(CircleShape)
                    .background(if (ok) p.acc else p.panel2)
                    .border(1.dp, if (ok) p.acc else p.hairline, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The check icon marks a granted row; other rows show a placeholder glyph on the
                // panel colour.
                Icon(if (ok) Icons.Rounded.Check else Icons.Rounded.Widgets, null, tint = p.bg, modifier = Modifier.size(11.dp))
            }
            Text(item.title, color = p.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        Text(item.why, color = p.dim, fontSize = 11.5.sp, lineHeight = 16.sp)
        // A granted row hides the tag even if its skip flag is still stored.
        if (skipped && !ok) {
            Text("⊘ SKIPPED", color = p.dim, fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, modifier = Modifier.padding(top = 4.dp))
        }
    }
}

/**
 * Granted rows get a static DONE label with no skip control. Open rows get GRANT and SKIP, and
 * skipped rows get a single toggle that un-skips when tapped.
 */
@Composable
private fun PermRowButtons(ok: Boolean, skipped: Boolean, p: AmniPalette, onGrant: () -> Unit, onSkip: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        if (ok) {
            Box(Modifier.defaultMinSize(minHeight = 40.dp).padding(horizontal = 12.dp, vertical = 8.dp), contentAlignment = Alignment.Center) {
                Text("✓ DONE", color = p.acc, fontSize = 10.5.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            }
        } else {
            // GRANT is hidden while skipped, so the user has to un-skip before granting from the
            // row.
            if (!skipped) {
                Box(
                    Modifier.defaultMinSize(minHeight = 40.dp).clip(RoundedCornerShape(10.dp)).background(p.acc).clickable { onGrant() }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("GRANT", color = if (p.isLight) Color.White else Color(0xFF050B12),
                        fontSize = 10.5.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                }
            }
            Box(
                Modifier.defaultMinSize(minHeight = 40.dp).clip(RoundedCornerShape(10.dp)).background(p.panel2).border(1.dp, p.hairline, RoundedCornerShape(10.dp)).clickable { onSkip() }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The same box serves both directions, because onSkip flips the stored flag.
                Text(if (skipped) "⊘ SKIPPED" else "⊘ SKIP", color = p.dim, fontSize = 10.sp,
                    fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            }
        }
    }
}
