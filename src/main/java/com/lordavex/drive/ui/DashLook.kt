package com.lordavex.drive.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Dash tokens + the active look, for panels/widgets that need them. */
val LocalDashLook = compositionLocalOf { DashLook(paletteFor(AmniPreset.AMNI_DARK)) }

/**
 * The theme tokens the drive UI renders with, bundled so composables read the palette +
 * corner shape + target size from one place.
 */
data class DashLook(val p: AmniPalette, val t: UiTheme = UiTheme()) {
    /**
     * Built fresh on each read from the palette's corner radius.
     */
    val shape: Shape get() = RoundedCornerShape(p.cornerRadiusDp.dp)
    val target: Dp get() = if (t.largeTargets) 57.dp else 48.dp      // 48dp base, 57dp for large targets
    /** Resolve light/dark for the basemap: 1 = light, -1 = follow the palette. */
    val mapLight: Boolean get() = when (t.basemap) {
        // Any basemap value other than 1 or -1 resolves to dark.
        1 -> true
        -1 -> p.isLight
        else -> false
    }
}
