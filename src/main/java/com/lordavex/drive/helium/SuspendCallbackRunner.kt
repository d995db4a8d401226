package com.lordavex.drive.helium

/**
 * Adapts a nullary suspend action to an index-taking callback; the index is ignored.
 */
internal class SuspendCallbackRunner(
    private val f: suspend () -> Unit,
) {
    /**
     * The index is discarded, so every position runs the same action.
     */
    suspend operator fun invoke(@Suppress("UNUSED_PARAMETER") i: Int) = f()
}
