package com.lordavex.drive.ui

/**
 * Only flag4 is passed to copy, and the prior value is never read.
 */
internal class Flag4PrefsCopy(
    private val enabled: Boolean,
) : (AmniMapPrefs) -> AmniMapPrefs {
    override fun invoke(p: AmniMapPrefs): AmniMapPrefs = p.copy(flag4 = enabled)
}
