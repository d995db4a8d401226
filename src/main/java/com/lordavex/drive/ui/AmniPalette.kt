package com.lordavex.drive.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * The active UI palette: the raw theme colours plus colour-ROLE helpers (hairline /
 * accent-brush / surface / elevation / scrim) so every surface themes itself by ROLE.
 */
data class AmniPalette(
    val bg: Color,
    val panel: Color,
    val panel2: Color,
    val line: Color,
    val line2: Color,
    val acc: Color,
    val ink: Color,
    val soft: Color,
    val dim: Color,
    val gold: Color,
    val err: Color,
    val isLight: Boolean,
    /** High-contrast mode: the role helpers switch to opaque surfaces and stronger alphas. */
    val highContrast: Boolean = false,
    // Shape + size tokens.
    val cornerRadiusDp: Float = 16f,
    val fontScale: Float = 1f,
    val largeTargets: Boolean = false,
    val reduceMotion: Boolean = false,
    /** Ink for TEXT on a full-accent fill (buttons/badges). */
    val onAcc: Color = if (isLight) Color.White else Color(0xFF05070A),
    /** Semantic "ok" green, chosen by light/dark mode. */
    val ok: Color = Color(if (isLight) 0xFF0B7A4B else 0xFF2CE8A0),
) {
    /**
     * Alpha precedence is high contrast, then light, then dark: 0.28, 0.16 or 0.2 over the same
     * accent.
     */
    val accDim: Color get() = acc.copy(alpha = if (highContrast) 0.28f else if (isLight) 0.16f else 0.2f)
    /**
     * Only high contrast raises the glow, from 0.4 to 0.55; light and dark share 0.4.
     */
    val accGlow: Color get() = acc.copy(alpha = if (highContrast) 0.55f else 0.4f)
    /** PAIRED glass gradient stops (light-safe: never fixed-white over a light bg). */
    val glassA: Color get() = if (highContrast) panel else if (isLight) panel.copy(alpha = 0.96f) else panel.copy(alpha = 0.94f)
    /**
     * The dark glass pair runs from panel toward bg, while light stays on panel tones, so no light
     * stop is fixed white. High contrast uses opaque bg.
     */
    val glassB: Color get() = if (highContrast) bg else if (isLight) panel2.copy(alpha = 0.94f) else bg.copy(alpha = 0.9f)
    /** Drawer/sheet elevation surface. */
    val elev: Color get() = panel2
    /** Modal scrim — black with a theme/state-dependent alpha. */
    val scrim: Color get() = Color.Black.copy(alpha = if (highContrast) 0.80f else if (isLight) 0.36f else 0.65f)
    /** A faint, state-correct hairline edge. */
    val hairline: Color get() = if (highContrast) line2 else if (isLight) Color.Black.copy(alpha = 0.18f) else Color.White.copy(alpha = 0.20f)

    /** Accent-to-faded-accent gradient for CTA backgrounds. */
    val accentBrush: Brush
        get() = Brush.linearGradient(listOf(acc, acc.copy(alpha = if (highContrast) 0.85f else 0.65f)))

    /** The solid content surface: opaque panel2→panel; a flat panel in high contrast. */
    val surfaceBrush: Brush
        get() = if (highContrast) Brush.verticalGradient(listOf(panel, panel))
        else Brush.verticalGradient(listOf(panel2, panel))
}
