package com.lordavex.drive.ui

/** State of one permission row, with the label shown for it. */
enum class PermState(val label: String) {
    /**
     * DENIED and BLOCKED both point to Settings; OPEN is the only not-granted state without that
     * hint.
     */
    GRANTED("Allowed"), OPEN("Not allowed yet"), DENIED("Denied. Turn it on in Settings."),
    BLOCKED("Blocked. Turn it on in Settings.")
}
