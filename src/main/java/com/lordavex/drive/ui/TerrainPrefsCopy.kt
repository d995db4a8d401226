package com.lordavex.drive.ui

/**
 * Only terrain is passed to copy, so the other named flags are untouched here.
 */
internal class TerrainPrefsCopy(
    private val enabled: Boolean,
) : (AmniMapPrefs) -> AmniMapPrefs {
    override fun invoke(p: AmniMapPrefs): AmniMapPrefs = p.copy(terrain = enabled)
}
