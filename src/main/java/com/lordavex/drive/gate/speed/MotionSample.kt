package com.lordavex.drive.gate.speed

/**
 * Raw, unfiltered observation from any motion source.
 * Every field except [ts] can be null.
 */
data class MotionSample(
    val speedMps: Float?,       // metres/second  — null = unknown
    val accuracyMps: Float?,    // null = not reported
    val gearParked: Boolean?,   // null = unknown
    val ts: Long
)
