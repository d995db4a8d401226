package com.lordavex.drive.ui

/**
 * Only thirdId is passed to copy, and an empty id is stored too.
 */
internal class ThirdIdPrefsCopy(
    private val id: String,
) : (AmniMapPrefs) -> AmniMapPrefs {
    override fun invoke(p: AmniMapPrefs): AmniMapPrefs = p.copy(thirdId = id)
}
