package com.lordavex.drive.ui

/**
 * Only flag7 is passed to copy, so the other named flags are untouched here.
 */
internal class Flag7PrefsCopy(
    private val enabled: Boolean,
) : (AmniMapPrefs) -> AmniMapPrefs {
    override fun invoke(p: AmniMapPrefs): AmniMapPrefs = p.copy(flag7 = enabled)
}
