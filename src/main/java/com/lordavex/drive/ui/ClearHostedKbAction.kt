/*
 * Returns a handler that empties the preview and sends an empty query, so the sent query matches
 * the cleared preview.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lordavex.drive.launcher.CarEmbed

@Composable
internal fun ClearHostedKbAction(typedPreview: MutableState<String>): () -> Unit = {
        typedPreview.value = ""
        CarEmbed.sendQuery("", false)
    }
