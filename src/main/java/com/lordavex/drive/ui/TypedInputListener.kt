/*
 * Receives the page's input value from the bridge, stores it capped at 80 characters, and shows
 * the keyboard.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

class TypedInputListener(
    private val typedPreview: MutableState<String>,
    private val showKb: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(cur: String) {
        // An empty value from the page never wipes out a preview that is not empty.
        if (cur.isNotEmpty() || typedPreview.value.isEmpty()) {
            typedPreview.value = cur.take(80)
        }
        showKb.value = true
    }
}
