package com.lordavex.drive.ui

/** Names of the media surfaces the car screen can fall back to. */
object MediaFallback {
    /**
     * Plain strings rather than an enum, so any stored or compared value must match these exact
     * spellings.
     */
    const val CONTROLS = "CONTROLS"   // in-app now-playing controls
    const val MIRROR = "MIRROR"       // phone screen mirrored on the car
    const val WEB = "WEB"             // web surface on the car
}
