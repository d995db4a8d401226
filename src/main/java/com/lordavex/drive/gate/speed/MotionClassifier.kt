package com.lordavex.drive.gate.speed

import com.lordavex.drive.gate.DriveState

/**
 * Turns a stream of [MotionSample]s into a [DriveState] with light hysteresis.
 *
 * Why hysteresis: GPS speed bounces. A car at a stoplight reports 0.5, then
 * 3.0, then 0.2 m/s over consecutive samples. Without debounce, the state
 * would flicker between IDLING and MOVING every sample.
 * We require N consecutive samples above/below threshold before transitioning.
 */
class MotionClassifier(private val cfg: MotionConfig = MotionConfig()) {

    private var state: DriveState = DriveState.UNKNOWN
    private var movingStreak = 0
    private var stoppedStreak = 0

    /** Current best state. */
    fun current(): DriveState = state

    /** Feed a sample; returns the (possibly new) state. */
    fun update(s: MotionSample): DriveState {
        // Gear park is the strongest signal when available.
        if (s.gearParked == true) {
            // Parked wins, bypass debounce.
            movingStreak = 0
            // With the streak preset to the threshold, the first slow sample after PARKED moves
            // straight to IDLING.
            stoppedStreak = cfg.stoppedSamples
            state = DriveState.PARKED
            return state
        }

        val speed = s.speedMps
        // An accuracy equal to the maximum passes. NaN also passes because comparisons with NaN
        // are false.
        val accuracyOk = s.accuracyMps == null || !(s.accuracyMps > cfg.maxAccuracyMps)

        // The streaks are left as they are here, so counting resumes across gaps with no signal.
        if (speed == null || !accuracyOk) {
            // Not enough signal. Don't downgrade a known-parked state; otherwise UNKNOWN.
            state = if (state == DriveState.PARKED) DriveState.PARKED else DriveState.UNKNOWN
            return state
        }

        if (speed > cfg.movingThresholdMps) {
            movingStreak++
            stoppedStreak = 0
            // With the defaults, one sample above 1.8 gives MOVING, but three in a row at or below
            // it are needed for IDLING. For example, 0.5, 3.0, 0.2 gives MOVING at 3.0.
            if (movingStreak >= cfg.movingSamples) {
                state = DriveState.MOVING
            }
        } else {
            stoppedStreak++
            movingStreak = 0
            if (stoppedStreak >= cfg.stoppedSamples) {
                // Stopped. Could be idling (stoplight); distinguish from parked via gear.
                state = DriveState.IDLING
            }
        }
        return state
    }
}
