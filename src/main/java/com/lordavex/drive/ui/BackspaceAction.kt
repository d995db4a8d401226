package com.lordavex.drive.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lordavex.drive.launcher.CarEmbed

/**
 * An empty preview stays empty after dropLast, but the query is still sent.
 */
@Composable
private fun BackspaceAction(typedPreview: MutableState<String>): () -> Unit = {
        typedPreview.value = typedPreview.value.dropLast(1)
        CarEmbed.sendQuery(typedPreview.value, false)
    }
