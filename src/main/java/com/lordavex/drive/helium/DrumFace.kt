package com.lordavex.drive.helium

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Locates the accent-coloured face inside a rendered texture.
 */
object DrumFace {

    /** True when [px]'s RGB is within [tol] (sum of channel differences) of ([r], [g], [b]). */
    private fun near(px: Int, r: Int, g: Int, b: Int, tol: Int): Boolean =
        abs((px shr 16 and 0xff) - r) + abs((px shr 8 and 0xff) - g) + abs((px and 0xff) - b) < tol

    /**
     * Bounds of the face, as fractions of the texture size. Rows whose longest accent run exceeds
     * 30% of the width give the vertical extent; columns whose longest run exceeds 20% of the height
     * give the horizontal extent, falling back to the row runs when those columns span less than
     * 20% of the width. Returns null for a texture smaller than 64×64, too few pixels, or no face.
     */
    fun find(px: IntArray, w: Int, h: Int, accentArgb: Int, tol: Int = 110): Rect? {
        // The size check keeps every y * w + x index in range, so a short array returns null
        // instead of throwing.
        if (w < 64 || h < 64 || px.size < w * h) return null
        val r = accentArgb shr 16 and 0xff
        val g = accentArgb shr 8 and 0xff
        val b = accentArgb and 0xff
        val wf = w.toFloat()
        // The row test is strict: w = 200 gives 60, so a row needs a run of at least 61 accent
        // pixels.
        val minRowRun = (0.3f * wf).toInt()
        var rowLeft = Int.MAX_VALUE
        var rowRight = -1
        var top = -1
        var bottom = -1
        for (y in 0 until h) {
            var best = 0
            var bestEnd = 0
            var run = 0
            for (x in 0 until w) {
                if (near(px[y * w + x], r, g, b, tol)) {
                    run++
                    if (run > best) {
                        best = run
                        bestEnd = x
                    }
                } else {
                    run = 0
                }
            }
            if (best > minRowRun) {
                if (top < 0) top = y
                // The longest run spans bestEnd - best + 1 through bestEnd. The extent is the
                // union of those runs over all qualifying rows.
                rowLeft = min(rowLeft, bestEnd - best + 1)
                rowRight = max(rowRight, bestEnd)
                bottom = y
            }
        }
        if (top < 0) return null
        val hf = h.toFloat()
        val minSpan = hf * 0.2f
        // The face must span at least 20% of the height; for example, h = 100 needs bottom - top
        // >= 20.
        if (bottom - top < minSpan) return null

        // toInt truncates, so h = 101 still needs a column run longer than 20 pixels.
        val minColRun = minSpan.toInt()
        var left = -1
        var right = -1
        for (x in 0 until w) {
            var best = 0
            var run = 0
            for (y in 0 until h) {
                if (near(px[y * w + x], r, g, b, tol)) {
                    run++
                    if (run > best) best = run
                } else {
                    run = 0
                }
            }
            if (best > minColRun) {
                if (left < 0) left = x
                right = x
            }
        }
        if (left < 0 || right - left < 0.2f * wf) {
            left = rowLeft
            right = rowRight
        }
        // right and bottom are inclusive indices, so +1 makes the edges exclusive; right = 199
        // with w = 200 gives 1.0.
        return Rect(left / wf, top / hf, (right + 1) / wf, (bottom + 1) / hf)
    }

    data class Rect(val left: Float, val top: Float, val right: Float, val bottom: Float) {
        val width: Float get() = right - left
        val height: Float get() = bottom - top
    }
}
