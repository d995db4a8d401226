package com.lordavex.drive.helium

import android.graphics.Bitmap
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

/** The body of the canvas modifier in [HeliumDrumCockpit]: paint the most recently rendered frame,
 *  scaled to the canvas - the draw-phase `.drawBehind` target. Reading [shownVersion] alongside
 *  [shown] makes the state-snapshot read this scope relies on explicit rather than incidental. */
internal class ShownBitmapDrawer(
    private val shown: MutableState<Bitmap?>,
    private val shownVersion: MutableIntState,
) : (DrawScope) -> Unit {
    override fun invoke(drawBehind: DrawScope) {
        val bmp = shownBitmapOf(shown)
        // The value goes unused on purpose. The read registers shownVersion with this draw scope,
        // so a version bump redraws even when the Bitmap is unchanged.
        @Suppress("UNUSED_VARIABLE")
        val touchedVersion = shownVersionOf(shownVersion)
        // Nothing is drawn before the first frame is published.
        bmp?.also { frame ->
            drawBehind.drawImage(
                image = frame.asImageBitmap(),
                srcOffset = IntOffset.Zero,
                srcSize = IntSize(frame.width, frame.height),
                dstOffset = IntOffset.Zero,
                dstSize = IntSize(drawBehind.size.width.toInt(), drawBehind.size.height.toInt()),
                filterQuality = FilterQuality.Low,
            )
        }
    }
}
