package com.lordavex.drive.ui

/** Selects a media source tab. */
internal class SelectMediaSourceTab(
    private val idx: Int,
    private val tabDelegate: androidx.compose.runtime.MutableState<Int>,
) : () -> Unit {
    /**
     * Stores idx as given, with no range check against the available tabs.
     */
    override fun invoke() { tabDelegate.value = idx }
}
