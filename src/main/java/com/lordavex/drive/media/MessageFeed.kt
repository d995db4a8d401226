/*
 * Publishes the latest incoming message as a StateFlow, and dismiss clears it.
 */
package com.lordavex.drive.media

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Latest incoming message, de-duplicated by key. */
object MessageFeed {
    private val _latest = MutableStateFlow<IncomingMsg?>(null)
    val latest: StateFlow<IncomingMsg?> = _latest.asStateFlow()

    /**
     * Only the immediately preceding key is remembered, so keys A, B, A post all three messages.
     */
    private var lastKey: String = ""
    fun post(m: IncomingMsg, key: String) {
        if (key == lastKey) return            // de-dupe
        lastKey = key
        _latest.value = m
    }
    fun dismiss() { _latest.value = null }
}
