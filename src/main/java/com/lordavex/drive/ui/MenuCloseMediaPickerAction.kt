/*
 * Closes the menu, then opens the media picker, both in one call.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

class MenuCloseMediaPickerAction(private val menuOpen: MutableState<Boolean>, private val mediaPicker: MutableState<Boolean>) {
    operator fun invoke() { menuOpen.value = false; mediaPicker.value = true }
}
