package com.lordavex.drive.gate.speed

import com.lordavex.drive.gate.DriveState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge

/**
 * Combines one or more [MotionSource]s and exposes a cold Flow of [DriveState].
 *
 * Multiple sources are merged into a single stream of samples that feeds one classifier.
 */
class MotionMonitor(
    private val sources: List<MotionSource>,
    cfg: MotionConfig = MotionConfig(),
) {

    /**
     * Every collector of state() and every merged source feeds this one classifier, so samples
     * from all sources interleave into the same streaks.
     */
    private val classifier = MotionClassifier(cfg)

    /**
     * Cold flow of drive state transitions. Only emits when the state actually changes
     * (using [distinctUntilChanged]) so downstream hooks aren't spammed.
     */
    fun state(): Flow<DriveState> = sources
        .asSequence()
        .map { it.samples() }
        .toList()
        .merge()
        .map { sample -> classifier.update(sample) }
        .distinctUntilChanged()
}
