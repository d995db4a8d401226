package com.lordavex.drive.diag

import kotlin.text.Regex

/**
 * Scrubs a log string before it leaves the device (bundle export).
 *
 * Redacts coordinates, Wi-Fi identities, tokens/cookies, search text, notification payloads,
 * phone numbers and local storage paths.
 *
 * Removed values are replaced by placeholder tokens (`<EMAIL>`, `<COORD>`, `<REDACTED>`, ...), so a
 * reviewer can tell what was removed. IPs and MACs are redacted as network/device identity.
 */
object LogScrubber {

    /** Support address retained intentionally so a user can report privately. */
    const val SUPPORT_EMAIL = "support@helpdesk.example"

    /**
     * Each replace works on the previous one's output, and placeholders such as <COORD> contain no
     * digits, so later numeric patterns skip them.
     */
    fun scrub(raw: String): String {
        // Empty input is returned unchanged without running any pattern.
        if (raw.isEmpty()) return raw
        return raw
            // Keep only the support address; remove every other email-like identifier.
            .replace(EMAIL_RE) { m ->
                if (m.value.equals(SUPPORT_EMAIL, ignoreCase = true)) SUPPORT_EMAIL else "<EMAIL>"
            }
            // Direct or labelled coordinates. Keys catch serialized bundle/intent state.
            .replace(KEYED_COORD_RE) { m -> "${m.groupValues[1]}${m.groupValues[2]}<COORD>" }
            .replace(PAIR_COORD_RE, "<COORD>,<COORD>")
            // Search and navigation payloads may be quoted or inline; preserve the diagnostic
            // verb/structure but never the user-authored content.
            .replace(QUOTED_QUERY_RE) { m -> "${m.groupValues[1]} \"<REDACTED>\"" }
            .replace(ROUTING_TO_RE, "Routing to <REDACTED>")
            .replace(MSG_FROM_RE, "Message from <REDACTED>")
            // OAuth/API secrets and search/query parameters commonly appear as key/value pairs.
            .replace(HEADER_KV_RE) { m -> "${m.groupValues[1]}${m.groupValues[2]}<REDACTED>" }
            .replace(SECRET_KV_RE) { m -> "${m.groupValues[1]}${m.groupValues[2]}<REDACTED>" }
            .replace(WIFI_LABEL_RE, "Wi-Fi: <SSID>")
            .replace(MAC_RE, "<MAC>")
            .replace(IPV4_RE, "<IP>")
            .replace(PHONE_RE, "<PHONE>")
            .replace(USER_PATH_RE, "<STORAGE_PATH>")
    }

    private val EMAIL_RE =
        Regex("""[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\.[A-Za-z]{2,}""")

    // labelled numeric coordinates ("lat=36.08", "lon: -75.74"); the key and separator are kept.
    private val KEYED_COORD_RE = Regex("""(?i)\b(lat|lon|lng|latitude|longitude|mlat|mlon|latE7|lonE7)\s*([=:])\s*[-+]?\d+(?:\.\d+)?""",
    )
    // a decimal pair "lat,lon" with 3+ decimals on each side and no digit immediately around it,
    // so version strings and clock times are left alone.
    private val PAIR_COORD_RE = Regex("""(?<!\d)[-+]?\d{1,2}\.\d{3,9}\s*,\s*[-+]?\d{1,3}\.\d{3,9}(?!\d)""",
    )
    /**
     * The quoted part stops at the first quote of any style and never crosses a line, so
     * `Searching "pizza"` becomes `Searching "<REDACTED>"`.
     */
    private val QUOTED_QUERY_RE = Regex("""(?i)(Searching|Searched|Routing|Heard:|Sent)\s+[“"'][^”"'\n]*[”"']""")
    /**
     * Everything after "Routing to" up to the line end is removed.
     */
    private val ROUTING_TO_RE = Regex("""(?i)Routing to [^\n]+""")
    private val MSG_FROM_RE = Regex("""(?i)Message from [^\n]+""")
    /**
     * The value may be double-quoted, single-quoted or bare, and a bare value stops at whitespace,
     * '&' or ';', so "token=ab1&q=tea" becomes "token=<REDACTED>&q=<REDACTED>".
     */
    private val SECRET_KV_RE = Regex("""(?i)\b(q|query|search_query|term|addr|address|dest|destination|password|pass|token|cookie|set-cookie|authorization|bearer|apikey|api_key|ssid)\s*([=:])\s*("[^"]*"|'[^']*'|[^\s&;\n"']+)""",
    )
    /**
     * Header values ("Authorization: Bearer x", "Cookie: a=1; b=2") are removed up to a newline or
     * '·', as with the Wi-Fi label.
     */
    private val HEADER_KV_RE = Regex("""(?i)\b(set-cookie|cookie|authorization)\s*([=:])\s*[^\n·]+""",
    )
    /**
     * Stops at a newline or '·', so fields after a '·' separator survive.
     */
    private val WIFI_LABEL_RE = Regex("""(?i)Wi-Fi:\s*[^\n·]+""")
    // hardware identifiers and network addresses. Loopback/unspecified addresses stay because they describe local
    // routing without exposing user infrastructure.
    private val MAC_RE = Regex("""\b(?:[0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}\b""")
    private val IPV4_RE = Regex("""\b(?!127\.0\.0\.1\b|0\.0\.0\.0\b)(?:\d{1,3}\.){3}\d{1,3}\b""")
    /**
     * Groups need separators, e.g. "(555) 123-4567", so a bare ten-digit run stays.
     */
    private val PHONE_RE = Regex("""(?<!\d)(?:\+?1[-.\s]?)?\(?\d{3}\)?[-.\s]\d{3}[-.\s]\d{4}(?!\d)""",
    )
    /**
     * The path ends at whitespace, a quote or ')'.
     */
    private val USER_PATH_RE = Regex("""(?:/storage/emulated/\d+|/sdcard)/[^\s"')]+""",
    )
}
