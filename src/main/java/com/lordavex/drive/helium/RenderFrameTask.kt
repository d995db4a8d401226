package com.lordavex.drive.helium

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

/** The render block run on the single Helium render thread: render the frame from the lite ring
 *  while moving, else from the full ring, and - on the first full frame while no face is known -
 *  find the drum-face rect in its pixels using the accent colour. */
internal class RenderFrameTask(
    private val mv: Boolean,
    private val lite: FrameRing,
    private val full: FrameRing,
    private val presetIdx: Int,
    private val speedMph: Int,
    private val tempF: Int,
    private val a: Float,
    private val accentArgb: Int,
    private val face: MutableState<DrumFace.Rect?>,
) : () -> Bitmap? {
    override fun invoke(): Bitmap? {
        // The lite ring is used while moving and the full ring once settled.
        val ring = if (mv) lite else full
        return ring.render(presetIdx, speedMph, tempF, a)
            ?.also { bmp ->
                if (!mv && faceOf(face) == null) {
                    // One ARGB int per pixel, with stride equal to width. For example, 400x300
                    // gives 120000 ints.
                    val px = IntArray(bmp.width * bmp.height)
                    bmp.getPixels(px, 0, bmp.width, 0, 0, bmp.width, bmp.height)
                    setFace(face, DrumFace.find(px, bmp.width, bmp.height, accentArgb))
                }
            }
    }
}
