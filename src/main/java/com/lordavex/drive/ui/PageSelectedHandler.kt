/*
 * Switches to the selected page and collapses any expanded tile so it doesn't carry over.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

internal class PageSelectedHandler(private val page: MutableState<DrivePage>, private val expandedTile: MutableState<String?>) : Function1<DrivePage, Unit> {
  override fun invoke(it: DrivePage) {
    page.value = it;
    expandedTile.value = null;
  }
}
