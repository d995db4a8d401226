/*
 * Stores the voice navigation setting by passing value to store.setVoiceNav.
 */
package com.lordavex.drive.helium

suspend fun heliumNavVoice(store: com.lordavex.drive.config.ConfigStore, value: Boolean) {
    store.setVoiceNav(value)
}
