/*
 * Bundles every fact GateManager.decide weighs for one launch attempt.
 */
package com.lordavex.drive.gate

data class GateInput(
    val category: AppCategory,
    val policy: GatePolicy,
    val driveState: DriveState,
    val masterEnabled: Boolean,
    val passengerConfirmed: Boolean,
)
