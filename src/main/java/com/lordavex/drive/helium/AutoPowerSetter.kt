/*
 * Invoking it writes the given Boolean unchanged into the store's auto-power setting.
 */
package com.lordavex.drive.helium

import com.lordavex.drive.config.ConfigStore

/** The Auto row's auto-power toggle. */
internal class AutoPowerSetter(
    private val store: ConfigStore,
) {
    suspend operator fun invoke(v: Boolean) {
        store.setAutoPower(v)
    }
}
