package com.lordavex.drive.helium

/**
 * Runs a suspend (index) action for an in-range index and ignores anything out
 * of range of [opts].
 */
internal class IndexedSuspendAction(
    private val opts: List<String>,
    private val f: suspend (Int) -> Unit,
) {
    suspend operator fun invoke(i: Int) {
        // Negative indices, too-large indices and any index into an empty list return without
        // calling f.
        if (i !in opts.indices) return
        f(i)
    }
}
