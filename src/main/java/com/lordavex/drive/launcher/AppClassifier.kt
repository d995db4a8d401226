package com.lordavex.drive.launcher

import android.content.pm.ApplicationInfo
import com.lordavex.drive.gate.AppCategory

/**
 * Category by package-name tokens, then the OS's own ApplicationInfo.category
 * (GAME=0/AUDIO=1/VIDEO=2/SOCIAL=4/MAPS=6), defaulting to SAFE.
 */
object AppClassifier {
    // Known video apps. Video wins over the other token lists below, since it is checked first.
    private val video = listOf(
        "netflix", "youtube", "disney", "hulu", "hbo", ".max", "primevideo",
        "plex", "vlc", "twitch", "tiktok", "player", "kodi", "video"
    )
    private val game = listOf(
        "game", "genshin", "roblox", "pubg", "minecraft", "mojang", "supercell", "among"
    )
    private val nav = listOf(
        "maps", "waze", "navigation", "sygic", "tomtom", "here"
    )
    private val media = listOf(
        "spotify", "pandora", "soundcloud", "music", "audible", "podcast",
        "tunein", "iheart", "deezer"
    )
    private val comms = listOf(
        "whatsapp", "messenger", "telegram", "signal", "dialer", "incallui",
        ".phone", "mms", "messaging", "contacts"
    )
    // Browsers, categorised INTERACTIVE.
    private val browser = listOf("chrome", "firefox", "browser", "opera", "brave", "duckduckgo", ".edge")

    /**
     * Matching is a lowercase substring test and the first list to match wins, e.g.
     * "com.google.android.youtube.music" gives VIDEO despite containing "music".
     */
    fun classify(packageName: String, systemCategory: Int): AppCategory {
        val p = packageName.lowercase()
        when {
            // Video checked FIRST — known video apps win over every other token.
            video.any { p.contains(it) } -> return AppCategory.VIDEO
            game.any { p.contains(it) } -> return AppCategory.GAME
            // Browsers come before nav, so a name with both "chrome" and "maps" is INTERACTIVE.
            browser.any { p.contains(it) } -> return AppCategory.INTERACTIVE
            nav.any { p.contains(it) } -> return AppCategory.NAV
            media.any { p.contains(it) } -> return AppCategory.MEDIA
            comms.any { p.contains(it) } -> return AppCategory.COMMS
        }
        // Reached only when no token matches. SOCIAL maps to INTERACTIVE, not COMMS, and any other
        // value, including undefined, gives SAFE.
        return when (systemCategory) {
            ApplicationInfo.CATEGORY_GAME -> AppCategory.GAME
            ApplicationInfo.CATEGORY_VIDEO -> AppCategory.VIDEO
            ApplicationInfo.CATEGORY_AUDIO -> AppCategory.MEDIA
            ApplicationInfo.CATEGORY_SOCIAL -> AppCategory.INTERACTIVE
            ApplicationInfo.CATEGORY_MAPS -> AppCategory.NAV
            else -> AppCategory.SAFE
        }
    }
}
