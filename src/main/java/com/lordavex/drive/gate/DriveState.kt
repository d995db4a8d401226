package com.lordavex.drive.gate

/** Motion state of the vehicle. */
enum class DriveState {
    PARKED,
    IDLING,
    MOVING,
    UNKNOWN;

    /**
     * IDLING and UNKNOWN count as not parked; only PARKED is.
     */
    val parked get() = this == PARKED
}
