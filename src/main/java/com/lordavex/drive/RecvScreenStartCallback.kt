package com.lordavex.drive

import androidx.compose.runtime.MutableState

// startRecv status → UI (posted to the UI thread).
internal class RecvScreenStartCallback(
    private val activity: LinkActivity,
    private val status: MutableState<String>,
) : (String) -> Unit {
    /**
     * Status may arrive off the UI thread, so the write is posted.
     */
    override fun invoke(it: String) = activity.runOnUiThread { status.value = it }
}
