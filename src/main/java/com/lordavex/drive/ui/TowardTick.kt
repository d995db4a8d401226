/*
 * Binds a fixed index i so toward(i) runs as a no-argument callback.
 */
package com.lordavex.drive.ui

internal class TowardTick(
    private val toward: (Int) -> Unit,
    private val i: Int,
) : () -> Unit {
    override fun invoke() = toward(i)
}
