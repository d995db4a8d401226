/*
 * Suspending helper that forwards the Boolean unchanged to ConfigStore.setAutoPower.
 */
package com.lordavex.drive.ui

import com.lordavex.drive.config.ConfigStore

suspend fun saveAutoPower(store: ConfigStore, v: Boolean) {
    store.setAutoPower(v)
}
