package com.lordavex.drive.wire

/**
 * Holds only nested data types and no state of its own.
 */
class AaPostTls {

    /**
     * Defaults give a 1920x720 surface at 30 fps and 160 dpi with zero margins; any field can be
     * overridden.
     */
    data class VideoSpec(
        val width: Int = 1920,
        val height: Int = 720,
        val fps: Int = 30,
        val dpi: Int = 160,
        val widthMargin: Int = 0,
        val heightMargin: Int = 0,
    )

    /** Touchscreen surface size. */
    data class TouchSpec(val width: Int, val height: Int)

    /** A touch pointer: coordinates plus pointer id. */
    private data class TouchPtr(val x: Float, val y: Float, val id: Int)

    /** A relative event: keycode plus delta. */
    data class RelEvt(val keycode: Int, val delta: Int)

    data class Result(
        val discovery: Boolean,
        val videoChannel: Int,
        val rxFrames: Int,
        val notes: String,
    )
}
