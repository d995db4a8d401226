/*
 * Suspending call that saves the given VoiceNav flag through ConfigStore.
 */
package com.lordavex.drive.ui

import com.lordavex.drive.config.ConfigStore

suspend fun updateVoiceNav(store: ConfigStore, enabled: Boolean) =
    store.setVoiceNav(enabled)
