/*
 * Deletes the last typed character from the preview state, then pushes the shortened text into the
 * current web view's input.
 */
package com.lordavex.drive.ui

import android.webkit.WebView
import androidx.compose.runtime.MutableState

internal class KeyboardBackspace(private val typedPreview: MutableState<String>, private val webRef: MutableState<WebView?>) : Function0<Unit> {

    override fun invoke() {
        // On an empty preview dropLast(1) just returns an empty string.
        typedPreview.value = typedPreview.value.dropLast(1)
        setWebInputValue(webRef.value, typedPreview.value)
    }
}
