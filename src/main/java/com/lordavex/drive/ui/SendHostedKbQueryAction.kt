/*
 * Returns a handler that sends the current preview, even blank, via CarEmbed.sendQuery with true
 * and false, then hides the keyboard.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lordavex.drive.launcher.CarEmbed

@Composable
internal fun SendHostedKbQueryAction(typedPreview: MutableState<String>, showKb: MutableState<Boolean>): () -> Unit = {
        CarEmbed.sendQuery(typedPreview.value, true, false)
        showKb.value = false
    }
