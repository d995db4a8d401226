package com.lordavex.drive.ui

internal class CarTouchKeyboardSeparatorInput(
    private val onText: (String) -> Unit,
    private val isMapMode: Boolean,
) : () -> Unit {
    /**
     * Map mode inserts a comma and a space, any other mode ".com".
     */
    override fun invoke() { onText(if (isMapMode) ", " else ".com") }
}
