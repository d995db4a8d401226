package com.lordavex.drive.ui

/**
 * Only avoidTolls is passed to copy, and the same result comes on every call.
 */
internal class AvoidTollsPrefsCopy(
    private val enabled: Boolean,
) : (AmniMapPrefs) -> AmniMapPrefs {
    override fun invoke(p: AmniMapPrefs): AmniMapPrefs = p.copy(avoidTolls = enabled)
}
