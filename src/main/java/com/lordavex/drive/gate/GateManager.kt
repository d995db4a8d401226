package com.lordavex.drive.gate

object GateManager {

    /**
     * Pure decision. A distracting app on a gated display, with the master gate on, while not
     * parked, needs a passenger's confirmation; once confirmed it is allowed with a warning.
     */
    fun decide(i: GateInput): GateDecision {
        val gated = i.masterEnabled && i.policy.gateDistracting && i.category.distracting && !i.driveState.parked
        if (!gated) return GateDecision(true, false, false, "")
        if (i.passengerConfirmed) return GateDecision(true, false, true, "passenger confirmed")
        return GateDecision(false, true, false, "Blocked while moving")
    }
}
