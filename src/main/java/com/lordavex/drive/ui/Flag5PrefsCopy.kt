package com.lordavex.drive.ui

/**
 * Only flag5 is passed to copy, with no check against the current value.
 */
internal class Flag5PrefsCopy(
    private val enabled: Boolean,
) : (AmniMapPrefs) -> AmniMapPrefs {
    override fun invoke(p: AmniMapPrefs): AmniMapPrefs = p.copy(flag5 = enabled)
}
