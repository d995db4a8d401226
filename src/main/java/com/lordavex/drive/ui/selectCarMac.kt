package com.lordavex.drive.ui

import com.lordavex.drive.config.ConfigStore

// Toggles the car device: an already selected one is cleared and Bluetooth auto-start turned off.
suspend fun selectCarMac(store: ConfigStore, active: Boolean, mac: String?) {
    // When active is false, mac must be non-null or this throws.
    val newValue = if (active) "" else mac!!
    store.setCarMac(newValue)
    store.setAutoBt(!active)
}
