package com.lordavex.drive.gate

/** What a foreground app is for. [distracting] marks the categories a driving gate may restrict. */
enum class AppCategory {
    VIDEO,
    GAME,
    INTERACTIVE,
    NAV,
    MEDIA,
    COMMS,
    SAFE;

    /**
     * NAV, MEDIA, COMMS and SAFE stay unrestricted even on gated displays.
     */
    val distracting get() = this == VIDEO || this == GAME || this == INTERACTIVE
}
