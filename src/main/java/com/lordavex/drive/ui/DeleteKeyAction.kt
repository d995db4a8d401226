/*
 * Backspace handler that removes the last preview character and mirrors the shorter text into the
 * web input; an empty preview stays empty.
 */
package com.lordavex.drive.ui

import android.webkit.WebView

import androidx.compose.runtime.MutableState

class DeleteKeyAction(
    private val typedPreview: MutableState<String>,
    private val webRef: MutableState<WebView?>,
) : () -> Unit {
    override fun invoke() {
        typedPreview.value = typedPreview.value.dropLast(1)
        setWebInputValue(webRef.value, typedPreview.value)
    }
}
