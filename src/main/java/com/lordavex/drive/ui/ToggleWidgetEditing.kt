package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

internal class ToggleWidgetEditing(private val editingWidgets: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        // Flips editingWidgets, so two calls restore the starting value.
        editingWidgets.value = !editingWidgets.value
    }
}
