package com.lordavex.drive.launcher

import android.content.Context
import android.content.Intent
import com.lordavex.drive.gate.AppCategory
import com.lordavex.drive.media.MediaBrowserHub
import com.lordavex.drive.ui.SettingsActivity

object RealApps {

    /** How a tile should treat a package, in priority order. */
    enum class Mode {
        /** Rendered embedded inside the app. */
        EMBED,
        /** Installed; routed via the engine. */
        ENGINE,
        /** Installed, not embeddable, and the engine isn't ready yet. */
        NEEDS_ENGINE,
        /** Not installed on the device. */
        MISSING,
    }

    /** Decide the rendering mode for one package. Pure + testable. */
    fun decide(installed: Boolean, embedCapable: Boolean, engineReady: Boolean): Mode = when {
        // Order sets priority: an uninstalled package is MISSING even if embeddable, and EMBED
        // wins even when the engine is ready.
        !installed -> Mode.MISSING
        embedCapable -> Mode.EMBED
        engineReady -> Mode.ENGINE
        else -> Mode.NEEDS_ENGINE
    }

    fun mode(ctx: Context, pkg: String): Mode =
        decide(isInstalled(ctx, pkg), CarEmbed.supports(ctx, pkg), CarApps.ready.value)

    /**
     * A package with no launch intent counts as not installed, as does any package-manager
     * exception.
     */
    fun isInstalled(ctx: Context, pkg: String): Boolean =
        runCatching { ctx.packageManager.getLaunchIntentForPackage(pkg) != null }.getOrDefault(false)

    /**
     * Packages we never treat as playable media even if MediaBrowserService-capable
     * (Bluetooth, assistant, speech, system UI and other system services).
     */
    private val notMedia = setOf(
        "com.google.android.bluetooth",
        "com.android.bluetooth",
        "com.google.android.googlequicksearchbox",
        "com.google.android.apps.googleassistant",
        "com.android.systemui",
        "com.android.musicfx",
        "com.android.providers.media",
        "com.android.server.telecom",
        "com.google.android.tts",
    )

    /** Common music / video / audiobook / live-radio apps — always shown when installed. */
    private val hints = listOf(
        "spotify", "youtube", "netflix", "disney", "hulu", "plex", "twitch", "prime",
        "pandora", "soundcloud", "audible", "podcast", "tunein", "iheart", "deezer",
        "tidal", "amazon.mp3", "music",
    )

    /**
     * True if [e] is a real audio/video app. Uses the denylist, the app's
     * category, a live MediaBrowser discovery set, and package-name substring hints.
     */
    fun isMediaApp(e: AppEntry, discovered: Set<String>): Boolean {
        // Checked first, so a denied package stays out even when its category or discovery would
        // include it.
        if (e.packageName in notMedia) return false
        if (e.category == AppCategory.MEDIA ||
            e.category == AppCategory.VIDEO ||
            e.packageName in discovered
        ) return true
        // Case-insensitive substring match: any package name containing "music" or "prime"
        // qualifies.
        return hints.any { e.packageName.contains(it, ignoreCase = true) }
    }

    /** Media apps, de-duplicated by package and sorted by label. */
    fun mediaApps(ctx: Context, apps: List<AppEntry>): List<AppEntry> {
        // If discovery throws, only the category and name hints decide.
        val discovered = runCatching { MediaBrowserHub.discoverInstalledAudioPackages(ctx) }
            .getOrDefault(emptySet())
        // distinctBy keeps the first entry for each package, in input order, before sorting by
        // lowercased label.
        return apps.filter { isMediaApp(it, discovered) }
            .distinctBy { it.packageName }
            .sortedBy { it.label.lowercase() }
    }

    /** Probe the engine and open the settings screen on its tab. */
    fun startEngine(ctx: Context) {
        CarApps.probe()
        runCatching {
            // NEW_TASK lets this start from a non-activity context; a failed launch is ignored
            // after the probe has already run.
            ctx.startActivity(
                Intent(ctx, SettingsActivity::class.java)
                    .putExtra("amni_settings_tab", "WIRE")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }
}
