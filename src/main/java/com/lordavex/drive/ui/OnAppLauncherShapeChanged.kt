package com.lordavex.drive.ui

/** No-op App-Launcher-shape change handler. */
private object OnAppLauncherShapeChanged : (AppLauncherShape) -> Unit {
    /**
     * Discards every shape, so launcher-shape changes have no effect here.
     */
    override fun invoke(s: AppLauncherShape) {}
}
