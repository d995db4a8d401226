/*
 * Wraps the one per-display gating flag, with two shared presets.
 */
package com.lordavex.drive.gate

/** Per-display policy. */
data class GatePolicy(val gateDistracting: Boolean) {
    companion object {
        val GATED   = GatePolicy(true)
        val UNGATED = GatePolicy(false)
    }
}
