/*
 * Defines a fixed set of named theme presets. Each preset pairs a display label with a background
 * colour and an accent colour, both stored as Long values, plus a flag that marks the theme as
 * light. Declaration order fixes each entry's ordinal and its position in the enum's entries list.
 */
package com.lordavex.drive.ui

/** Built-in theme presets: label, background colour, accent colour and light flag. */
enum class AmniPreset(val label: String, val bgHex: Long, val accent: Long, val light: Boolean) {
    /**
     * The light flag is set per entry and not derived from bgHex, so a preset with a light
     * background must pass true here. Only AMNI_LIGHT, BRAID_LIGHT, GOSPEL and WIN95 do.
     */
    AMNI_DARK("Amni", 0xFF0A0A0A, 0xFF00FF9D, false),
    AMNI_LIGHT("Amni Light", 0xFFF4F4F4, 0xFF00875A, true),
    HAVEN("Haven", 0xFF191B28, 0xFF7C5CFC, false),
    AMNI_HAVEN("Amni Haven", 0xFF0A0A0A, 0xFF7C5CFC, false),
    AMNI_AI("Amni AI", 0xFF0A0A0A, 0xFFFFB74D, false),
    AMNI_CALC("Amni Calc", 0xFF0A0A0A, 0xFFFF6B35, false),
    CORE("Core", 0xFF0A0A0A, 0xFFEF5350, false),
    CRYPT("Crypt", 0xFF0A0A0A, 0xFF2979FF, false),
    EXPLORE("Explore", 0xFF0A0A0A, 0xFF00B4FF, false),
    HIGH_CONTRAST("High Contrast", 0xFF000000, 0xFFFFFF00, false),
    OLED("OLED Black", 0xFF000000, 0xFF00E5FF, false),
    NIGHT_RED("Night Red", 0xFF0A0000, 0xFFFF3B30, false),
    NIGHT_AMBER("Night Amber", 0xFF0A0700, 0xFFFFA000, false),

    /**
     * From here on, entries are sorted alphabetically by constant name. Labels can differ from
     * names: MIDNIGHTPURPLE shows as "Midnight".
     */
    ABYSS("Abyss", 0xFF040810, 0xFF1A5AFF, false),
    BLOODBORNE("Bloodborne", 0xFF0A0000, 0xFFCC0020, false),
    BRAID("Braid", 0xFF0B0D12, 0xFF00FF9D, false),
    BRAID_LIGHT("Braid Light", 0xFFF7F7F8, 0xFF00875A, true),
    CHAPEL("Chapel", 0xFF0E0C18, 0xFF8A5CF0, false),
    CRT("CRT", 0xFF080808, 0xFFFFB000, false),
    CYBERPUNK("Cyberpunk", 0xFF0A0A12, 0xFFFF2D6F, false),
    DARKSOULS("Dark Souls", 0xFF0C0A08, 0xFFC8A84E, false),
    DISCORD("Discord", 0xFF313338, 0xFF5865F2, false),
    DRACULA("Dracula", 0xFF1A1B26, 0xFFBD93F9, false),
    ELDENRING("Elden Ring", 0xFF08080E, 0xFFD4A832, false),
    FALLOUT("Fallout", 0xFF0A0E08, 0xFF14FE17, false),
    FFX("FFX", 0xFF080E1A, 0xFF40A8E0, false),
    GOSPEL("Gospel", 0xFFF5F0E8, 0xFF8B2032, true),
    HALO("Halo", 0xFF0D1A0D, 0xFFD4A020, false),
    HOLO("Holo", 0xFF000000, 0xFF33B5E5, false),
    ICE("Ice", 0xFF0A1520, 0xFF00D4FF, false),
    LOTR("LOTR", 0xFF1A1510, 0xFFD4A844, false),
    MATRIX("Matrix", 0xFF0A0A0A, 0xFF00FF41, false),
    MIDNIGHTPURPLE("Midnight", 0xFF0D0A1A, 0xFF8A5CF6, false),
    MINECRAFT("Minecraft", 0xFF1A1A1A, 0xFF55BB55, false),
    NORD("Nord", 0xFF2E3440, 0xFF88C0D0, false),
    SCRIPTURE("Scripture", 0xFF1A1610, 0xFFC8A84C, false),
    TRON("Tron", 0xFF0C141F, 0xFF6FECFF, false),
    WIN95("Win95", 0xFFBFBFBF, 0xFF000080, true),
    /**
     * Inserting an entry anywhere but last shifts the ordinal of every entry after it.
     */
    ZELDA("Zelda", 0xFF0A120A, 0xFF44BB44, false),
}
