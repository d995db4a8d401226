package com.lordavex.drive.ui

/** The optional info panels the user can pick to sit beside the drive controls. Default = [WEATHER, TRIP, CLOCK]. */
enum class DashWidget(val label: String, val emoji: String, val blurb: String) {
    /**
     * Saved choices store these constant names, so renaming one drops it on parse.
     */
    WEATHER("Weather", "🌤️", "Live temp & conditions"),
    TRIP("Trip & Speed", "🧭", "Speed MPH or route ETA"),
    CLOCK("Big Clock", "🕒", "Large time & AM/PM"),
    MEDIA_MINI("Quick Media", "🎵", "Compact play/pause/skip"),
    SHORTCUTS("Quick Apps", "⚡", "1-tap Spotify / YT / Map"),
    VEHICLE("Car & Link", "🚗", "GPS, net & app status"),
    COMPASS("Compass", "🧿", "Heading direction & bearing");

    companion object {
        /**
         * Names match case-sensitively after trimming, and duplicates keep their first position: "
         * TRIP,foo,TRIP" gives [TRIP].
         */
        val DEFAULTS = listOf(WEATHER, TRIP, CLOCK)
        /** Parse a comma-separated list of names back to widgets, dropping unknowns; empty → defaults. */
        fun parse(raw: String?): List<DashWidget> =
            (raw ?: "").takeIf { it.isNotBlank() }
                ?.split(',')?.mapNotNull { runCatching { DashWidget.valueOf(it.trim()) }.getOrNull() }
                ?.distinct()?.ifEmpty { DEFAULTS } ?: DEFAULTS
    }
}
