/*
 * Applies a spoken result: the trimmed text becomes the query, the voice status is cleared and the
 * keyboard is hidden.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

internal class MediaSourceVoiceResultHandler(
    private val query: MutableState<String>,
    private val voiceStatus: MutableState<String?>,
    private val showKb: MutableState<Boolean>,
) : (String?) -> kotlin.Unit {

    override fun invoke(s: String?) {
        // Null, empty or whitespace-only results change nothing, so the current query stays.
        if (!s.isNullOrBlank()) {
            query.value = s.trim()
            voiceStatus.value = null
            showKb.value = false
        }
    }
}
