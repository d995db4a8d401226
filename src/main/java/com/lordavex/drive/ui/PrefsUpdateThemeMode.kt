/*
 * Packs a themeMode change into a no-argument action: each invoke passes AmniMapStudio.update a
 * fresh ThemeModePrefsCopy, which sets only themeMode.
 */
package com.lordavex.drive.ui

import android.content.Context

internal class PrefsUpdateThemeMode(
    private val ctx: Context,
    private val hostIsLight: Boolean,
    private val id: String,
) : () -> Unit {
    override fun invoke() {
        AmniMapStudio.update(ctx, hostIsLight, ThemeModePrefsCopy(id))
    }
}
