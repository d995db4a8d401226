package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState
import com.lordavex.drive.launcher.AppEntry

/** Marks media as auto-registered and clears the embedded media and web apps. */
private class AutoRegisterMediaOnClick(
    private val autoRegisteredMediaDelegate: MutableState<Boolean>,
    private val embeddedMediaAppDelegate: MutableState<AppEntry?>,
    private val embeddedWebAppDelegate: MutableState<WebAppEntry?>,
) : () -> Unit {
    /**
     * Sets the flag, then clears both embedded entries, so neither media nor web app stays
     * embedded.
     */
    override fun invoke() {
        autoRegisteredMediaDelegate.value = true; embeddedMediaAppDelegate.value = null; embeddedWebAppDelegate.value = null
    }
}
