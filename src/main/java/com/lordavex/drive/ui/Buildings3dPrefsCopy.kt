package com.lordavex.drive.ui

/**
 * Only buildings3d is passed to copy, and the prior value is never read.
 */
internal class Buildings3dPrefsCopy(
    private val enabled: Boolean,
) : (AmniMapPrefs) -> AmniMapPrefs {
    override fun invoke(p: AmniMapPrefs): AmniMapPrefs = p.copy(buildings3d = enabled)
}
