package com.lordavex.drive.ui

/**
 * Only flag8 is passed to copy, and false is written just like true.
 */
internal class Flag8PrefsCopy(
    private val enabled: Boolean,
) : (AmniMapPrefs) -> AmniMapPrefs {
    override fun invoke(p: AmniMapPrefs): AmniMapPrefs = p.copy(flag8 = enabled)
}
