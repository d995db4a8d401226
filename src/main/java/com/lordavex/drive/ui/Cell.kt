/*
 * Data node pairing a slot with a frame, which defaults to RECT.
 */
package com.lordavex.drive.ui

data class Cell(
    val slot: Slot,
    val frame: Frame = Frame.RECT,
    override val w: Float = 1f
) : Node()
