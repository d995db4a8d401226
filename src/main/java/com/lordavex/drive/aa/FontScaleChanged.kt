package com.lordavex.drive.aa

import com.lordavex.drive.AmniDriveApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Persists the new font scale through the theme store. */
internal class FontScaleChanged(
    private val scope: CoroutineScope,
    private val app: AmniDriveApp,
) : (Float) -> Unit {
    /**
     * Returns at once; the font scale is stored later in the given scope.
     */
    override fun invoke(scale: Float) {
        scope.launch { app.themeStore.setFontScale(scale) }
    }
}
