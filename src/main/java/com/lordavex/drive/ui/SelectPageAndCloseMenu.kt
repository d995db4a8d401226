package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

/** Navigate to a page, collapse any expanded tile and close the menu. */
private class SelectPageAndCloseMenu(
    private val pageDelegate: MutableState<DrivePage>,
    private val expandedTileDelegate: MutableState<String?>,
    private val menuOpenDelegate: MutableState<Boolean>,
) : (DrivePage) -> Unit {
    /**
     * Like SelectPageAction, but also closes the menu; the three writes run in this order.
     */
    override fun invoke(page: DrivePage) { pageDelegate.value = page; expandedTileDelegate.value = null; menuOpenDelegate.value = false }
}
