/*
 * Sets up horizontal drag handling: DragLaunch turns each drag delta into an immediate position
 * change, and on release RoundedPosition passes go the nearest whole position.
 */
package com.lordavex.drive.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

internal suspend fun PointerInputScope.detectDrag(
    go: (Float) -> Unit,
    pos: Animatable<Float, AnimationVector1D>,
    scope: CoroutineScope,
    rarm: Float,
    rstep: Float,
) {
    detectHorizontalDragGestures(
        onDragEnd = RoundedPosition(go, pos),
        onHorizontalDrag = DragLaunch(scope, pos, rarm, rstep),
    )
}
