package com.lordavex.drive.helium

import android.graphics.Bitmap
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.flow.collectLatest

/** The `LaunchedEffect` body for the drum: render a frame for each snapshot of the drum angle and
 *  moving flag on the render dispatcher. Returns immediately when the engine is unavailable. */
internal class FrameLoop(
    private val angleDeg: MutableFloatState,
    private val moving: MutableState<Boolean>,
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
) {
    /**
     * Suspends for as long as the calling coroutine lives, because the snapshot flow never
     * completes on its own.
     */
    suspend fun run() {
        if (!HeliumCore.available) return // engine unavailable: nothing to render
        // snapshotFlow emits only when the pair differs from the last one. collectLatest drops a
        // render still in flight when a new pair arrives.
        snapshotFlow(AngleAndMovingState(angleDeg, moving)).collectLatest(
            FrameCollector(renderDispatcher, lite, full, presetIdx, speedMph, tempF, accentArgb, face, shown, shownVersion),
        )
    }
}
