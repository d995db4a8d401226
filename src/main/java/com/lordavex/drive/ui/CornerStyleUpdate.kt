/*
 * Suspending call that saves the given corner style through ThemeStore.
 */
package com.lordavex.drive.ui

suspend fun updateCornerStyle(themes: ThemeStore, style: Int) =
    themes.setCornerStyle(style)
