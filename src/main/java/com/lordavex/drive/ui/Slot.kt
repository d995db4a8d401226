package com.lordavex.drive.ui

// Dashboard slots; accent marks the map and media tiles.
enum class Slot(val tag: String, val accent: Boolean) {
    SPEED("dash_speed", false), MAP("dash_map", true), MEDIA("dash_media", true),
}
