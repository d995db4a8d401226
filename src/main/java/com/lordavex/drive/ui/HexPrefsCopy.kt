package com.lordavex.drive.ui

/**
 * hex goes into paintHex as is, with no range or format check.
 */
internal class HexPrefsCopy(
    private val hex: Long,
) : (AmniMapPrefs) -> AmniMapPrefs {
    override fun invoke(p: AmniMapPrefs): AmniMapPrefs = p.copy(paintHex = hex)
}
