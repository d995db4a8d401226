package com.lordavex.drive.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlin.math.sin

// while dragging, the dial tracks the finger directly
internal suspend fun snapByDrag(
    pos: Animatable<Float, AnimationVector1D>,
    dx: Float,
    rarm: Float,
    rstep: Float,
) {
    // convert the horizontal drag distance into a change of position along the arm
    pos.snapTo(pos.value - dx / (rarm * sin(rstep)))
}
