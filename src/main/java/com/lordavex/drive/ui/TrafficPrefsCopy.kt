package com.lordavex.drive.ui

/**
 * Only traffic is passed to copy, and false is written just like true.
 */
internal class TrafficPrefsCopy(
    private val enabled: Boolean,
) : (AmniMapPrefs) -> AmniMapPrefs {
    override fun invoke(p: AmniMapPrefs): AmniMapPrefs = p.copy(traffic = enabled)
}
