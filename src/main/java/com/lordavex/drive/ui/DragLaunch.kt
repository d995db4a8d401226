/*
 * Handles each horizontal drag event by consuming the change, then launching snapByDrag in scope
 * so the suspend call can run from this non-suspending callback.
 */
package com.lordavex.drive.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DragLaunch(
    private val scope: CoroutineScope,
    private val pos: Animatable<Float, AnimationVector1D>,
    private val rarm: Float,
    private val rstep: Float,
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(ch: PointerInputChange, f: Float) {
        // Marks the pointer change as handled.
        ch.consume()
        scope.launch { snapByDrag(pos, f, rarm, rstep) }
    }
}
