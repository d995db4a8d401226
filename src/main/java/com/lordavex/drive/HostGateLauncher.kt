package com.lordavex.drive

import androidx.compose.runtime.State
import com.lordavex.drive.config.DriveConfig
import com.lordavex.drive.gate.DriveState
import com.lordavex.drive.gate.GateDecision
import com.lordavex.drive.launcher.AppEntry

/**
 * Central-host launch path: the controller's gate decides, from the
 * current config, drive state and passenger flag, whether the app may launch.
 */
internal class HostGateLauncher(
    private val controller: DriveController,
    private val cfgState: State<DriveConfig>,
    private val driveState: State<DriveState>,
    private val passengerState: State<Boolean>,
) : (AppEntry) -> GateDecision {
    /**
     * Reads the three states on every launch, so the gate sees current values, not those present
     * when this launcher was built.
     */
    override fun invoke(e: AppEntry): GateDecision =
        controller.onLaunch(
            e,
            LinkActivity.hostConfig(cfgState),
            LinkActivity.hostDriveState(driveState),
            LinkActivity.hostPassenger(passengerState),
        )
}
