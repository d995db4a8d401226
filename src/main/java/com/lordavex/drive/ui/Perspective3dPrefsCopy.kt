package com.lordavex.drive.ui

/**
 * Only perspective3d is passed to copy, and both true and false are written.
 */
internal class Perspective3dPrefsCopy(
    private val enabled: Boolean,
) : (AmniMapPrefs) -> AmniMapPrefs {
    override fun invoke(p: AmniMapPrefs): AmniMapPrefs = p.copy(perspective3d = enabled)
}
