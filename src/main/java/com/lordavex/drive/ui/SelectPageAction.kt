package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

/** Navigate to a page and collapse any expanded tile. */
private class SelectPageAction(
    private val pageDelegate: MutableState<DrivePage>,
    private val expandedTileDelegate: MutableState<String?>,
) : (DrivePage) -> Unit {
    /**
     * Clears the expanded tile so no tile stays expanded after switching page.
     */
    override fun invoke(page: DrivePage) { pageDelegate.value = page; expandedTileDelegate.value = null }
}
