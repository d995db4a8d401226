package com.lordavex.drive.ui

/** Dial: N cells arranged in one ring, weighted by [w] within its parent. */
data class Dial(val kids: List<Cell>, override val w: Float = 1f) : Node()
