/*
 * Closes the menu, then opens the layout picker, both in one call.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

class MenuCloseLayoutPickerAction(private val menuOpen: MutableState<Boolean>, private val layoutPicker: MutableState<Boolean>) {
    operator fun invoke() { menuOpen.value = false; layoutPicker.value = true }
}
