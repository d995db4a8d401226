package com.lordavex.drive.wire

/** AA AV TouchEvent.pointer_action constants (MotionEvent actions). */
object AaTouchAction {
    /**
     * These values match the MotionEvent ACTION_* codes; 4 has no entry.
     */
    const val DOWN = 0
    const val UP = 1
    const val MOVE = 2
    const val CANCEL = 3
    const val POINTER_DOWN = 5
    const val POINTER_UP = 6
}
