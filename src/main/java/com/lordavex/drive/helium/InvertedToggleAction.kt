package com.lordavex.drive.helium

/**
 * Runs `f(!on)`, flipping the current toggle state; the index argument is ignored.
 */
internal class InvertedToggleAction(
    private val f: suspend (Boolean) -> Unit,
    private val on: Boolean,
) {
    /**
     * on is fixed at construction, so repeated calls all pass the same !on.
     */
    suspend operator fun invoke(@Suppress("UNUSED_PARAMETER") i: Int) {
        f(!on)
    }
}
