package com.lordavex.drive.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Lambda that launches a coroutine to persist the new corner style. */
@Suppress("ExtractClass")
private class CornerStyleAction(
    private val scope: CoroutineScope,
    private val themes: ThemeStore,
    private val style: Int,
) : () -> Unit {
    /**
     * Returns immediately without waiting for the write; cancelling the scope can drop a pending
     * write.
     */
    override fun invoke() {
        scope.launch { updateCornerStyle(themes, style) }
    }
}
