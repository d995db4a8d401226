/*
 * Opens the chosen app in the media box, then clears the picker's open flag; if opening throws,
 * the picker stays shown.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState
import com.lordavex.drive.launcher.AppEntry

internal class MediaPickerOpenApp(
  private val openInMediaBox: (AppEntry) -> Unit,
  private val mediaPickerDelegate: MutableState<Boolean>,
) : (AppEntry) -> Unit {
  override fun invoke(it: AppEntry) {
    openInMediaBox(it)
    mediaPickerDelegate.value = false
  }
}
