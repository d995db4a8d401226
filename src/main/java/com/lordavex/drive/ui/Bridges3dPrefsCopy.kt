package com.lordavex.drive.ui

/**
 * Only bridges3d is passed to copy, and enabled is applied without any condition.
 */
internal class Bridges3dPrefsCopy(
    private val enabled: Boolean,
) : (AmniMapPrefs) -> AmniMapPrefs {
    override fun invoke(p: AmniMapPrefs): AmniMapPrefs = p.copy(bridges3d = enabled)
}
