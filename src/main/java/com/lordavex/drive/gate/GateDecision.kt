package com.lordavex.drive.gate

/** Outcome for one attempt by one app on one display. */
data class GateDecision(
    val allow: Boolean,
    val requiresConfirm: Boolean,
    val warn: Boolean,
    val reason: String,
)
