package com.lordavex.drive

import androidx.compose.runtime.State
import com.lordavex.drive.config.DriveConfig

/**
 * Toggle the driver gate: sets it to the opposite of the current config.
 */
suspend fun toggleDriverGate(
    controller: DriveController,
    cfgState: State<DriveConfig>,
) {
    // The new value is the opposite of the config state's current flag.
    val gate = !LinkActivity.hostConfig(cfgState).driverGateEnabled
    controller.setDriverGate(gate)
}
