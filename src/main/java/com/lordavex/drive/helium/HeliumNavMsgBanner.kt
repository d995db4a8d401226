/*
 * Stores the message banner setting by passing value to store.setMsgBanner.
 */
package com.lordavex.drive.helium

suspend fun heliumNavMsgBanner(store: com.lordavex.drive.config.ConfigStore, value: Boolean) {
    store.setMsgBanner(value)
}
