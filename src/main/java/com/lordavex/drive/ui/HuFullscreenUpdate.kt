/*
 * Suspending call that saves the given HuFullscreen flag through ConfigStore.
 */
package com.lordavex.drive.ui

import com.lordavex.drive.config.ConfigStore

suspend fun updateHuFullscreen(store: ConfigStore, enabled: Boolean) =
    store.setHuFullscreen(enabled)
