/*
 * Handler taking an AppLauncherShape that ignores it; invoke body is empty.
 */
package com.lordavex.drive.ui

private object TileLayoutPickerShape1 : (AppLauncherShape) -> Unit { override fun invoke(it: AppLauncherShape) {} }
