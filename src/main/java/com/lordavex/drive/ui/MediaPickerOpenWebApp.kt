/*
 * Does the same for web entries: it passes the entry to the media-box callback, then sets the
 * picker flag to false.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

internal class MediaPickerOpenWebApp(
  private val openWebInMediaBox: (WebAppEntry) -> Unit,
  private val mediaPickerDelegate: MutableState<Boolean>,
) : (WebAppEntry) -> Unit {
  override fun invoke(it: WebAppEntry) {
    openWebInMediaBox(it)
    mediaPickerDelegate.value = false
  }
}
