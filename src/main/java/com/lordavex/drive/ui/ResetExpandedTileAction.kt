/*
 * Clears the expanded tile whenever the current page is not HOME; on HOME it is kept.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

class ResetExpandedTileAction(private val page: MutableState<DrivePage>, private val expandedTile: MutableState<String?>) {
    suspend operator fun invoke() { if (page.value != DrivePage.HOME) expandedTile.value = null }
}
