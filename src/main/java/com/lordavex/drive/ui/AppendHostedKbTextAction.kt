/*
 * Returns a handler that appends text to the preview, keeping the first 80 characters (78 plus
 * "abc" keeps "ab"), then sends the preview through CarEmbed.sendQuery.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lordavex.drive.launcher.CarEmbed

@Composable
internal fun AppendHostedKbTextAction(typedPreview: MutableState<String>): (String) -> Unit = { txt ->
        typedPreview.value = (typedPreview.value + txt).take(80)
        CarEmbed.sendQuery(typedPreview.value, false)
    }
