package com.lordavex.drive.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

// Light or dark Material scheme built from the palette.
@Composable
fun AmniDriveTheme(palette: AmniPalette = paletteFor(AmniPreset.AMNI_DARK, null), content: @Composable () -> Unit) {
    // Apply per-appearance UI scale on top of car DPI.
    val base = LocalDensity.current
    // Car density keeps its own user factor, so a 1.2 scale on user 1.0 gives 1.2. Plain density
    // only scales fontScale, so sp text grows and dp sizes stay.
    val density = if (base is CarDensity) base.copy(user = base.user * palette.fontScale)
                  else Density(base.density, base.fontScale * palette.fontScale)
    val cs = if (palette.isLight) lightColorScheme(
        primary = palette.acc, background = palette.bg, onBackground = palette.ink,
        surface = palette.panel, onSurface = palette.ink, surfaceVariant = palette.panel2,
        error = palette.err, outline = palette.line2,
    ) else darkColorScheme(
        primary = palette.acc, background = palette.bg, onBackground = palette.ink,
        surface = palette.panel, onSurface = palette.ink, surfaceVariant = palette.panel2,
        error = palette.err, outline = palette.line2,
    )
    // Every child, MaterialTheme included, sees the scaled density and this palette.
    CompositionLocalProvider(LocalAmni provides palette, LocalDensity provides density) {
        MaterialTheme(colorScheme = cs, content = content)
    }
}
