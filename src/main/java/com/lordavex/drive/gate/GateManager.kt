package com.lordavex.drive.gate

object GateManager {

    /** Pure decision; currently no locks are applied and every attempt is allowed. */
    fun decide(i: GateInput): GateDecision {
        // requiresConfirm and warn are always false, so callers never prompt or warn.
        return GateDecision(true, false, false, "no locks")
    }
}
