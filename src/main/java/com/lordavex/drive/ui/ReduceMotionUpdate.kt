/*
 * Suspending call that saves the given ReduceMotion flag through ThemeStore.
 */
package com.lordavex.drive.ui

suspend fun updateReduceMotion(themes: ThemeStore, enabled: Boolean) =
    themes.setReduceMotion(enabled)
