package com.lordavex.drive.ui

/**
 * Only trees3d is passed to copy, with no check against the current value.
 */
internal class Trees3dPrefsCopy(
    private val enabled: Boolean,
) : (AmniMapPrefs) -> AmniMapPrefs {
    override fun invoke(p: AmniMapPrefs): AmniMapPrefs = p.copy(trees3d = enabled)
}
