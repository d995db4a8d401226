package com.lordavex.drive.helium

import com.lordavex.drive.config.ConfigStore

/** The Auto row's car mode toggle. */
internal class AutoCarModeSetter(
    private val store: ConfigStore,
) {
    suspend operator fun invoke(v: Boolean) {
        // Stores the given value as is, with no inversion here.
        store.setAutoCarMode(v)
    }
}
