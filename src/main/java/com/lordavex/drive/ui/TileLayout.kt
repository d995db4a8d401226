/*
 * Enumerates the dashboard tile layouts, pairing each display label and one-line description with
 * a group number and a map shape string. Entries are listed in group order (0, then 1, then 2),
 * and mapShape takes the values rect, circle, hex or capsule.
 */
package com.lordavex.drive.ui

/**
 * Whole-dashboard tile composition.
 */
enum class TileLayout(val label: String, val blurb: String, val group: Int = 2, val mapShape: String = "rect") {
    /**
     * AUTO is the default tileLayout in UiTheme; it sits in group 2 even though it is declared
     * first.
     */
    AUTO      ("Auto",       "Smart fit for current screen",     2, "rect"),
    /**
     * Group 0 entries mostly use circle; DRUM_3D and HORIZON_DIALS use rect.
     */
    TWIN_CHRONO("Twin Chrono", "Dual circular gauges · compass map + vinyl turntable + center dial", 0, "circle"),
    SOLAR_ORBIT("Solar Orbit", "Giant circular map · concave-arc hugging media wing & spandrel badges", 0, "circle"),
    DRUM_3D   ("3D Dash Roller", "Helium 3D cylindrical dash dial · swipe to spin apps into the dash", 0, "rect"),
    ORB_CENTER ("Orb & Wings", "Circular compass map · sculpted capsule media & gauge wings", 0, "circle"),
    HORIZON_DIALS("Horizon Dials", "Full-bleed panoramic map · floating circular chronograph orbs", 0, "rect"),
    
    /**
     * Group 1 has one entry each for hex, capsule and rect.
     */
    HEX_COCKPIT("Aero Hex HUD", "Chamfered octagonal cockpit pods · vector telemetry brackets", 1, "hex"),
    CAPSULE_DECK("Capsule Deck", "Bauhaus stadium pills · circular end-cap turntable & gauges", 1, "capsule"),
    ASYM_TRIPTYCH("Golden Triptych", "1.618 sculpted curved bento · circular complication stack", 1, "rect"),

    /**
     * Group 2 entries spell out the constructor defaults (2, "rect") explicitly.
     */
    BALANCED  ("Tri-Cockpit", "Map · Media · Widget rail",     2, "rect"),
    SPLIT_50  ("50 / 50 Split", "Half Map · Half Media (2 tiles)",2, "rect"),
    MAP_FOCUS ("Map Hero",    "Wide map · compact media & strip",2, "rect"),
    MEDIA_FOCUS("Theater",    "Big Media · companion map",      2, "rect"),
    STACKED   ("Horizon",     "Panoramic map top · deck below", 2, "rect"),
    MAP_ONLY  ("Full Map",    "Edge-to-edge map + HUD pill",    2, "rect"),
}
