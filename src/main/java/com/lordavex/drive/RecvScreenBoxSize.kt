package com.lordavex.drive

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize

// Stores the box's measured size.
internal class RecvScreenBoxSize(
    private val boxSize: MutableState<IntSize>,
) : (IntSize) -> Unit {
    /**
     * Keeps only the latest measured size, overwriting earlier ones.
     */
    override fun invoke(it: IntSize) { boxSize.value = it }
}
