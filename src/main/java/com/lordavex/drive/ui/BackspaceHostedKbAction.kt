/*
 * Returns a handler that drops the preview's last character, where empty stays empty, and resends
 * the shortened preview through CarEmbed.sendQuery.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lordavex.drive.launcher.CarEmbed

@Composable
internal fun BackspaceHostedKbAction(typedPreview: MutableState<String>): () -> Unit = {
        typedPreview.value = typedPreview.value.dropLast(1)
        CarEmbed.sendQuery(typedPreview.value, false)
    }
