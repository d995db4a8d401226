package com.lordavex.drive.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Drag-to-spin gesture for the steering wheel: each drag step turns [spinDeg] by 0.35 degrees per
 * pixel of (x - y), wrapped with `% 360`.
 */
suspend fun PointerInputScope.wheelDrag(spinDeg: MutableFloatState) {
    detectDragGestures { change, drag ->
        change.consume()
        // Kotlin % keeps the sign, so the angle stays within (-360, 360). For example, 350 +
        // 40×0.35 = 364, which becomes 4.
        val next = (spinDeg.floatValue + (drag.x - drag.y) * 0.35f) % 360f
        spinDeg.floatValue = next
    }
}
