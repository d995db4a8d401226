package com.lordavex.drive.ui

/**
 * hex goes into palette as is, with no range or format check.
 */
internal class HexPrefsCopy(
    private val hex: Long,
) : (AmniMapPrefs) -> AmniMapPrefs {
    override fun invoke(p: AmniMapPrefs): AmniMapPrefs = p.copy(palette = hex)
}
