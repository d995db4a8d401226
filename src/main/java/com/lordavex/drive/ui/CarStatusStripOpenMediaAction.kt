/*
 * Status-strip button action that forwards each invocation to onOpenMedia.
 */
package com.lordavex.drive.ui

internal class CarStatusStripOpenMediaAction(
    private val onOpenMedia: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onOpenMedia()
    }
}
