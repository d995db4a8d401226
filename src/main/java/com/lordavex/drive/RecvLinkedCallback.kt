package com.lordavex.drive

import androidx.compose.runtime.MutableState

/** Receive-side link state (hopped onto the UI thread). */
internal class RecvLinkedCallback(
    private val activity: LinkActivity,
    private val linkedState: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) {
        // Callers may be off the UI thread; state is written on it.
        activity.runOnUiThread { LinkActivity.setRecvLinked(linkedState, v) }
    }
}
