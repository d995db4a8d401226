package com.lordavex.drive.ui

/**
 * Only themeMode is passed to copy, and the id goes in unchecked.
 */
internal class ThemeModePrefsCopy(
    private val id: String,
) : (AmniMapPrefs) -> AmniMapPrefs {
    override fun invoke(p: AmniMapPrefs): AmniMapPrefs = p.copy(themeMode = id)
}
