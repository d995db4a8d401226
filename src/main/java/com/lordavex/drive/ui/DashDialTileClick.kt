/*
 * Click handler that passes its fixed tile index i to toward.
 */
package com.lordavex.drive.ui

internal class DashDialTileClick(
    private val toward: (Int) -> Unit,
    private val i: Int,
) : () -> Unit {
    override fun invoke() {
        toward(i)
    }
}
