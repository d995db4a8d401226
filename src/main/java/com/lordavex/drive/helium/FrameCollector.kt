package com.lordavex.drive.helium

import android.graphics.Bitmap
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.withContext

/** The `snapshotFlow { angle to moving }.collectLatest { ... }` collector: renders the frame for
 *  the snapshot-read angle on the render thread and, if a frame came back, publishes it and bumps
 *  the shown version. Run through `.collectLatest` so a slow render is superseded by the next
 *  angle. */
internal class FrameCollector(
    private val renderDispatcher: ExecutorCoroutineDispatcher,
    private val lite: FrameRing,
    private val full: FrameRing,
    private val presetIdx: Int,
    private val speedMph: Int,
    private val tempF: Int,
    private val accentArgb: Int,
    private val face: MutableState<DrumFace.Rect?>,
    private val shown: MutableState<Bitmap?>,
    private val shownVersion: MutableIntState,
) : suspend (Pair<Float, Boolean>) -> Unit {
    override suspend operator fun invoke(p: Pair<Float, Boolean>) {
        val (a, mv) = p
        // Rendering runs on the render thread. When collectLatest starts a newer pair, this call
        // is cancelled and its frame is never published.
        val frame = withContext(renderDispatcher) { RenderFrameTask(mv, lite, full, presetIdx, speedMph, tempF, a, accentArgb, face).invoke() }
        // A null render keeps the previous frame and version.
        frame?.also {
            setShown(shown, it)
            // The version changes even when the same Bitmap instance is set again, so readers of
            // it still see an update.
            setShownVersion(shownVersion, shownVersionOf(shownVersion) + 1)
        }
    }
}
