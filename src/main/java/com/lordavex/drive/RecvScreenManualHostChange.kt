package com.lordavex.drive

import androidx.compose.runtime.MutableState

// Manual host field typing.
internal class RecvScreenManualHostChange(
    private val manualHost: MutableState<String>,
) : (String) -> Unit {
    /**
     * Stores text untrimmed; trimming happens only at connect.
     */
    override fun invoke(it: String) { manualHost.value = it }
}
