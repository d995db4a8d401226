package com.lordavex.drive.ui

/**
 * App-grid shape alternatives, each with a different geometry.
 */
enum class AppLauncherShape(val label: String, val glyph: String) {
    AUTO("Match Layout", "✦"),
    ORBITAL("Rotary Wheel", "◎"),      // rotary wheel ring
    MEDALLION("Circular Orbs", "◯"),   // big round badges
    HONEYCOMB("Hex Honeycomb", "⬡"),   // tessellated hexes
    CAPSULE("Stadium Pills", "⬭"),     // pill buttons
    CLASSIC("Rounded Grid", "⊞"),      // rounded tiles
    ;

    /**
     * The result is never AUTO: explicit shapes pass through unchanged, and only AUTO is mapped
     * from the layout.
     */
    fun resolve(layout: TileLayout): AppLauncherShape = when (this) {
        // Any layout not listed here falls back to MEDALLION.
        AUTO -> when (layout) {
            TileLayout.SOLAR_ORBIT, TileLayout.TWIN_CHRONO -> ORBITAL
            TileLayout.ORB_CENTER, TileLayout.HORIZON_DIALS, TileLayout.ASYM_TRIPTYCH -> MEDALLION
            TileLayout.HEX_COCKPIT -> HONEYCOMB
            TileLayout.CAPSULE_DECK -> CAPSULE
            else -> MEDALLION
        }
        else -> this
    }
}
