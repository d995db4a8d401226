/*
 * Shape-selection callback that accepts any AppLauncherShape and does nothing.
 */
package com.lordavex.drive.ui

private object ShapeSelectionNoOp : (AppLauncherShape) -> Unit {
    override fun invoke(@Suppress("UNUSED_PARAMETER") shape: AppLauncherShape) = Unit
}
