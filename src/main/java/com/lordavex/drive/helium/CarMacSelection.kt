package com.lordavex.drive.helium

import com.lordavex.drive.config.ConfigStore

/**
 * Stores [mac] as the car's address (cleared when [sel] is set), then sets
 * auto Bluetooth to `!sel`.
 */
internal class CarMacSelection(
    private val store: ConfigStore,
    private val sel: Boolean,
    private val mac: String?,
) {
    suspend operator fun invoke() {
        // When sel is false, mac must be non-null or this throws.
        val car = if (sel) "" else mac!!
        store.setCarMac(car)
        store.setAutoBt(!sel)
    }
}
