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

/**
 * The permission brain for the welcome wizard: the rows to show, their live grant state, the
 * screens that grant them and the persisted "skip" choice.
 *
 * The UI shows `title` + `why` rather than an OS permission name.
 */
object PermissionGuide {

    /** The permission rows, in display order. */
    enum class Id { LOCATION, NOTIFICATIONS, NEARBY, MIC, OVERLAY, MEDIA_ACCESS, ENGINE, ACCESSIBILITY, INSTALL, BATTERY }

    data class Item(val id: Id, val emoji: String, val title: String, val why: String, val optional: Boolean)

    /**
     * summarize counts a row as skipped only when it is not granted, so the three counts never
     * overlap. For example, 10 rows with 7 granted and 2 skipped leave 1 pending.
     */
    data class Summary(val granted: Int, val skipped: Int, val total: Int) {
        /** Rows that are neither granted nor skipped. */
        val pending get() = total - granted - skipped
        /**
         * This uses <= rather than == so that hand-built counts adding up to more than total still
         * count as done.
         */
        val done get() = pending <= 0
    }

    /** The rows to show, in order; rows that need a newer SDK are left out. */
    fun items(sdk: Int = Build.VERSION.SDK_INT): List<Item> = buildList {
        add(Item(Id.LOCATION, "📍", "Location", "Live map, heading and turn-by-turn need your GPS.", optional = false))
        // These SDK gates match runtimePerms and isGranted, which treat the row as already granted
        // below the gate.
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
        // Both location permissions are requested, but isGranted checks only FINE, so
        // approximate-only location leaves the row not granted.
        Id.LOCATION -> arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        Id.NOTIFICATIONS -> if (sdk >= 33) arrayOf(Manifest.permission.POST_NOTIFICATIONS) else null
        Id.NEARBY -> if (sdk >= 31) arrayOf(Manifest.permission.BLUETOOTH_CONNECT) else null
        Id.MIC -> arrayOf(Manifest.permission.RECORD_AUDIO)
        else -> null
    }

    /** Is our MirrorTouch accessibility service enabled? Reads the secure setting that lists
     *  the enabled services; an unreadable setting counts as not enabled. */
    fun accessibilityOn(ctx: Context): Boolean {
        val id = ComponentName(ctx, MirrorTouch::class.java).flattenToString()
        val shortId = ComponentName(ctx, MirrorTouch::class.java).flattenToShortString()
        return try {
            // The setting is null when no service is enabled, and that is read as an empty list.
            val raw = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            // The list may hold either the flattened or the short component name; accept both.
            (raw ?: "").split(':').any { it.equals(id, true) || it.equals(shortId, true) }
        } catch (_: Throwable) { false }
    }

    /** Live grant state, read from the OS. */
    fun isGranted(ctx: Context, id: Id): Boolean = when (id) {
        Id.LOCATION -> has(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
        Id.NOTIFICATIONS -> Build.VERSION.SDK_INT < 33 || has(ctx, Manifest.permission.POST_NOTIFICATIONS)
        Id.NEARBY -> Build.VERSION.SDK_INT < 31 || has(ctx, Manifest.permission.BLUETOOTH_CONNECT)
        Id.MIC -> has(ctx, Manifest.permission.RECORD_AUDIO)
        Id.OVERLAY -> Settings.canDrawOverlays(ctx)
        Id.MEDIA_ACCESS -> MediaSessionBridge.hasAccess(ctx)
        // This reflects the app's own engine state, not an OS grant, so it can change without any
        // Settings change.
        Id.ENGINE -> CarApps.ready.value
        Id.ACCESSIBILITY -> accessibilityOn(ctx)
        Id.INSTALL -> ctx.packageManager.canRequestPackageInstalls()
        Id.BATTERY -> (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .isIgnoringBatteryOptimizations(ctx.packageName)
    }

    /** The dedicated system screen for the non-dialog rows, or null for the rest. */
    fun settingsIntent(ctx: Context, id: Id): Intent? = when (id) {
        Id.OVERLAY -> Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${ctx.packageName}"))
        // Deep-link to OUR entry where the Android version offers one (API 30+), else the list.
        Id.MEDIA_ACCESS -> if (Build.VERSION.SDK_INT >= 30) {
            // This is the literal form of the API 30 detail action. If no screen handles it,
            // startActivity throws and grant falls back to app details.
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
        // This opens the list of all apps, not a per-app prompt, so the user must find this app
        // there.
        Id.BATTERY -> Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        else -> null
    }

    // ── Skip persistence ("Skip for now" is kept in prefs). ──
    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("amni_perm_skip", Context.MODE_PRIVATE)
    /**
     * Skips are keyed by enum name, so renaming an Id constant loses its stored skip.
     */
    fun isSkipped(ctx: Context, id: Id) = prefs(ctx).getBoolean(id.name, false)
    /**
     * apply() writes to disk in the background, but isSkipped sees the new value at once.
     */
    fun setSkipped(ctx: Context, id: Id, v: Boolean) = prefs(ctx).edit().putBoolean(id.name, v).apply()

    /**
     * Run the grant flow for one item: the engine start for the engine row, the runtime dialog
     * for the permission rows, a plain `startActivity` of the dedicated screen for everything
     * else.
     */
    fun grant(ctx: Context, id: Id, runtime: (Array<String>) -> Unit) {
        // ENGINE is checked first because it has neither runtime perms nor a settings screen.
        if (id == Id.ENGINE) { RealApps.startEngine(ctx); return }
        val perms = runtimePerms(id)
        // The caller shows the dialog and handles its result; the state is not re-read here.
        if (perms != null) { runtime(perms); return }
        // Gated rows on an older SDK end here silently, and isGranted already reports them as
        // granted.
        val intent = settingsIntent(ctx, id) ?: return
        try {
            // NEW_TASK is set because ctx need not be an Activity.
            ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Throwable) {
            // Fall back to the generic app-details page; failures there are ignored.
            try {
                ctx.startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:${ctx.packageName}"),
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (_: Throwable) { }
        }
    }
}
