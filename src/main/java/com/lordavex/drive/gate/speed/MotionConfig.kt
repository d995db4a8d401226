package com.lordavex.drive.gate.speed

/** Tunable thresholds. */
data class MotionConfig(
    /** Speed above which we consider the car MOVING. */
    val movingThresholdMps: Float = 1.8f,
    /** Samples in a row above threshold before declaring MOVING. */
    val movingSamples: Int = 1,
    /** Samples in a row at or below threshold before declaring IDLING (stopped, not parked). */
    val stoppedSamples: Int = 3,
    /** Maximum sensor accuracy (m/s) we trust. Samples with worse accuracy are ignored. */
    val maxAccuracyMps: Float = 5f,
)
