package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

// Appends a space to the query and puts the cursor at the end.
private class KeyboardAppendSpace(
    private val query: String,
    private val tfvState: MutableState<TextFieldValue>,
) : () -> Unit {
    override fun invoke() {
        // Query "cafe" becomes "cafe " with the cursor at 5, after the space.
        val text = "$query "
        tfvState.value = TextFieldValue(text = text, selection = TextRange(text.length))
    }
}
