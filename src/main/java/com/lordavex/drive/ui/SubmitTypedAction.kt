/*
 * Returns a submit handler that ignores empty or whitespace-only previews; otherwise it sends the
 * preview with both flags true and hides the keyboard.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lordavex.drive.launcher.CarEmbed

@Composable
private fun SubmitTypedAction(typedPreview: MutableState<String>, showKb: MutableState<Boolean>): () -> Unit = {
        if (typedPreview.value.isNotBlank()) {
            CarEmbed.sendQuery(typedPreview.value, true, true)
            showKb.value = false
        }
    }
