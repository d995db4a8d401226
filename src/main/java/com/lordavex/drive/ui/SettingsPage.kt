package com.lordavex.drive.ui

enum class SettingsPage(val icon: String, val title: String, val sub: String) {
    LOOKS("🎨", "APPEARANCE", "Themes · UI scale · tiles"),
    AMNI_MAP("🗺️", "AMNI-MAP 3D", "Buildings · trees · bridges · rides"),
    UPDATES("📦", "OTA & AMNI APPS", "Auto-updater · Amni-Map & suite"),
    NAV("🧭", "NAVIGATION", "Voice prompts · rerouting"),
    AUTO("🔌", "AUTO-START", "Opens when your car connects"),
    CAR("🚗", "CAR / USB", "Plug phone into factory Android Auto"),
    WIRE("⚡", "AMNI WIRE", "Audio · certs · wireless AA · sign-ins"),
    LINK("🔗", "AMNI LINK", "Phone host · Android head unit"),
    /**
     * ABOUT's subtitle holds the version as fixed text, so it must be edited by hand.
     */
    ABOUT("ℹ️", "ABOUT & LOGS", "Permissions · tutorial · bug report · v1.16.10");
}
