package com.lordavex.drive.ui

import java.net.URLEncoder

/** A web app entry: its start [url] and a [pkgHint] matched against package names. */
data class WebAppEntry(
    val id: String,
    val label: String,
    val emoji: String,
    val url: String,
    val pkgHint: String = "",
    val desktop: Boolean = false
) {
    /** Search URL for [query] on this app's site, falling back to a Google search. */
    fun buildSearchUrl(query: String): String {
        // The query is trimmed and form-encoded with spaces as '+'. The result is inserted
        // unchanged into both query-string and path-style URLs.
        val q = URLEncoder.encode(query.trim(), "UTF-8")
        // Ids without a pattern of their own, such as plex, radio and the amni entries, get a
        // Google search.
        return when (id) {
            "youtube" -> "https://m.youtube.com/results?search_query=$q"
            "ytmusic" -> "https://music.youtube.com/search?q=$q"
            "spotify" -> "https://open.spotify.com/search/$q"
            "netflix" -> "https://www.netflix.com/search?q=$q"
            "twitch" -> "https://m.twitch.tv/search?term=$q"
            "soundcloud" -> "https://m.soundcloud.com/search?q=$q"
            "ace" -> "https://www.acehardware.com/search?query=$q"
            "google" -> "https://www.google.com/search?q=$q"
            else -> "https://www.google.com/search?q=$q"
        }
    }

    /**
     * Catalog order sets which entry matchPackage returns when hints of one length occur in one
     * package name.
     */
    companion object {
        /** Known web apps. */
        val CATALOG = listOf(
            WebAppEntry("youtube", "YouTube", "▶️", "https://m.youtube.com", "youtube"),
            WebAppEntry("ytmusic", "YT Music", "🎵", "https://music.youtube.com", "youtube.music"),
            WebAppEntry("spotify", "Spotify Web", "🎧", "https://open.spotify.com", "spotify"),
            WebAppEntry("netflix", "Netflix", "🎬", "https://www.netflix.com/browse", "netflix", desktop = true),
            WebAppEntry("twitch", "Twitch", "📺", "https://m.twitch.tv", "twitch"),
            WebAppEntry("plex", "Plex", "🍿", "https://app.plex.tv/desktop", "plex"),
            WebAppEntry("soundcloud", "SoundCloud", "☁️", "https://m.soundcloud.com", "soundcloud"),
            WebAppEntry("radio", "Radio Garden", "📻", "https://radio.garden", "radio"),
            WebAppEntry("amni-weather", "Amni-Weather", "🌦️", "https://portal.example/weather/", "weather"),
            WebAppEntry("amni-chat", "Amni-Chat Web", "🔒", "https://chat.portal.example", "amniscient.chat"),
            WebAppEntry("amni-learn", "Amni-Learn", "🎓", "https://portal.example/learn/", "amnilearn"),
            WebAppEntry("ace", "Ace Hardware", "🛠️", "https://www.acehardware.com", "acehardware"),
            WebAppEntry("google", "Web Search", "🌐", "https://www.google.com", "chrome")
        )

        /** Finds the first catalog entry whose non-blank [pkgHint] occurs in [pkg]. */
        fun matchPackage(pkg: String): WebAppEntry? {
            // Only the package name is lowercased, so hints match only when they are written in
            // lowercase.
            val lower = pkg.lowercase()
            // The longest hint wins, so a package containing "youtube.music" resolves to YT Music
            // rather than YouTube; among equal lengths the first wins. Blank hints never match.
            return CATALOG.filter { it.pkgHint.isNotBlank() && lower.contains(it.pkgHint) }.maxByOrNull { it.pkgHint.length }
        }
    }
}
