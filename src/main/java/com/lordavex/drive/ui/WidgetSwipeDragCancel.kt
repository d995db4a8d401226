package com.lordavex.drive.ui

/** Resets drag accumulation after a swipe gesture is cancelled. */
internal class WidgetSwipeDragCancel(private val dragAccumXDelegate: androidx.compose.runtime.MutableState<Float>) : () -> Unit {
    /**
     * Zeroing on cancel makes the next swipe start from 0, not from leftover distance.
     */
    override fun invoke() { dragAccumXDelegate.value = 0f }
}
