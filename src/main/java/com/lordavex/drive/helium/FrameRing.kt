package com.lordavex.drive.helium

import android.graphics.Bitmap
import java.nio.ByteBuffer

/**
 * Renders cockpit frames into a rotating set of three bitmaps.
 */
internal class FrameRing(val w: Int, val h: Int) {
    private val bmps = Array(3) {
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    }
    private val buf = ByteBuffer.allocateDirect(w * h * 4)
    private var n = 0

    /** One render into the next slot; null when the core did not write a full frame. */
    fun render(presetIdx: Int, speedMph: Int, tempF: Int, angle: Float): Bitmap? {
        val written = HeliumCore.renderCockpitRgba(buf, w, h, presetIdx, 10, 0, speedMph, tempF, 5, angle)
        // On a short write, null is returned before any bitmap is touched.
        if (written != w * h * 4) return null
        buf.rewind()
        // Bitmaps rotate in threes, so a returned bitmap is overwritten by the third render after
        // it.
        val out = bmps[n++ % 3]
        out.copyPixelsFromBuffer(buf)
        return out
    }
}
