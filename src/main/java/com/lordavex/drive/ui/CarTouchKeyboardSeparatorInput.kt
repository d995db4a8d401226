package com.lordavex.drive.ui

internal class CarTouchKeyboardSeparatorInput(
    private val onText: (String) -> Unit,
    private val isMapMode: Boolean,
) : () -> Unit {
    /**
     * Map mode inserts a comma, any other mode ".com", as the key shows.
     */
    override fun invoke() { onText(if (isMapMode) "," else ".com") }
}
