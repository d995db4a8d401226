package com.lordavex.drive.ui

/** Line: N nodes tiling one strip (a row when [row] is true), weighted by [w] within its parent. */
data class Line(val row: Boolean, val kids: List<Node>, override val w: Float = 1f) : Node()
