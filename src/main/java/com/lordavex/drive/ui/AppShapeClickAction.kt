/*
 * Binds one AppLauncherShape to onSetAppShape as a no-argument click callback.
 */
package com.lordavex.drive.ui

internal class AppShapeClickAction(
    private val onSetAppShape: (AppLauncherShape) -> Unit,
    private val sh: AppLauncherShape
) : () -> Unit {
    override fun invoke() {
        onSetAppShape(sh)
    }
}
