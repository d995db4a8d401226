/*
 * Builds the GateInput for GateManager.decide from configuration. The display role chooses which
 * config flag becomes the policy. The master flag, drive state and confirmation pass through
 * unchanged.
 */
package com.lordavex.drive.gate

import com.lordavex.drive.config.DriveConfig
import com.lordavex.drive.display.DisplayRole

object GateResolver {
    fun policyFor(role: DisplayRole, cfg: DriveConfig): GatePolicy = when (role) {
        // Only the rear passenger role reads rearGateEnabled; every other role falls back to
        // driverGateEnabled.
        DisplayRole.REAR_PASSENGER -> GatePolicy(cfg.rearGateEnabled)
        else -> GatePolicy(cfg.driverGateEnabled)
    }

    fun input(
        category: AppCategory,
        role: DisplayRole,
        state: DriveState,
        cfg: DriveConfig,
        passengerConfirmed: Boolean,
    ) = GateInput(
        category = category,
        policy = policyFor(role, cfg),
        driveState = state,
        masterEnabled = cfg.masterGateEnabled,
        passengerConfirmed = passengerConfirmed,
    )
}
