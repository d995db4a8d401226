package com.lordavex.drive

import androidx.compose.runtime.MutableState

internal class LinkActivityRecvScreenStartRecv3(private val activity: LinkActivity, private val linkedState: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(linked: Boolean) {
            // Posts the write to the UI thread, whatever thread reports the link change.
            activity.runOnUiThread { linkedState.value = linked }
        }
}
