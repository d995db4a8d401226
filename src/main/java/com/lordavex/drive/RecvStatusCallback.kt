package com.lordavex.drive

import androidx.compose.runtime.MutableState

/** Live receive-side status (hopped onto the UI thread). */
internal class RecvStatusCallback(
    private val activity: LinkActivity,
    private val statusState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(s: String) {
        // Callers may be off the UI thread; state is written on it.
        activity.runOnUiThread { LinkActivity.setRecvStatus(statusState, s) }
    }
}
