package com.lordavex.drive.ui

/** Resets drag accumulation after a swipe gesture ends. */
internal class WidgetSwipeDragEnd(private val dragAccumXDelegate: androidx.compose.runtime.MutableState<Float>) : () -> Unit {
    /**
     * Zeroing on drag end makes the next swipe start from 0, not from leftover distance.
     */
    override fun invoke() { dragAccumXDelegate.value = 0f }
}
