package com.lordavex.drive.ui

/**
 * Only flag2 is passed to copy, and both true and false are written.
 */
internal class Flag2PrefsCopy(
    private val enabled: Boolean,
) : (AmniMapPrefs) -> AmniMapPrefs {
    override fun invoke(p: AmniMapPrefs): AmniMapPrefs = p.copy(flag2 = enabled)
}
