package com.lordavex.drive.ui

/**
 * Only look is passed to copy, and the id is not validated here.
 */
internal class LookPrefsCopy(
    private val id: String,
) : (AmniMapPrefs) -> AmniMapPrefs {
    override fun invoke(p: AmniMapPrefs): AmniMapPrefs = p.copy(look = id)
}
