package com.lordavex.drive

import androidx.compose.runtime.MutableState

// Status text → UI (posted to the UI thread).
internal class RecvScreenStatusCallback(
    private val activity: LinkActivity,
    private val status: MutableState<String>,
) : (String) -> Unit {
    /**
     * Invoked off the UI thread too, so the state write is posted there.
     */
    override fun invoke(it: String) = activity.runOnUiThread { status.value = it }
}
