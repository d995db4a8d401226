package com.lordavex.drive.ui

/**
 * Only avoidHighways is passed to copy, and its value is fixed at construction.
 */
internal class AvoidHighwaysPrefsCopy(
    private val enabled: Boolean,
) : (AmniMapPrefs) -> AmniMapPrefs {
    override fun invoke(p: AmniMapPrefs): AmniMapPrefs = p.copy(avoidHighways = enabled)
}
