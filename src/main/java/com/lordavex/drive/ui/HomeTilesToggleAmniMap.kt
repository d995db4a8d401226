/*
 * Forwards each call unchanged to the given toggle callback.
 */
package com.lordavex.drive.ui

internal class HomeTilesToggleAmniMap(private val onToggleAmniMap: () -> Unit) : Function0<Unit> {
    override fun invoke() {
        onToggleAmniMap()
    }
}
