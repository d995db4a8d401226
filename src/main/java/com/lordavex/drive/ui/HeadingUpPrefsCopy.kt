package com.lordavex.drive.ui

/**
 * Only headingUp is passed to copy, and enabled is stored exactly as given.
 */
internal class HeadingUpPrefsCopy(
    private val enabled: Boolean,
) : (AmniMapPrefs) -> AmniMapPrefs {
    override fun invoke(p: AmniMapPrefs): AmniMapPrefs = p.copy(headingUp = enabled)
}
