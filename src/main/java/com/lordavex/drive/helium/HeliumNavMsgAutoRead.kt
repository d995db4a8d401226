/*
 * Stores the message auto-read setting by passing value to store.setMsgAutoRead.
 */
package com.lordavex.drive.helium

suspend fun heliumNavMsgAutoRead(store: com.lordavex.drive.config.ConfigStore, value: Boolean) {
    store.setMsgAutoRead(value)
}
