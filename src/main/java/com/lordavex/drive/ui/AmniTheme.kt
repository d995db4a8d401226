package com.lordavex.drive.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import com.lordavex.drive.helium.HeliumCore

val Context.themeStore: DataStore<Preferences> by preferencesDataStore("amni_theme")

/** Current palette; defaults to the AMNI_DARK preset. */
val LocalAmni = staticCompositionLocalOf { paletteFor(AmniPreset.AMNI_DARK, null) }

/**
 * Build a palette for [preset] (+ optional accent override). [highContrast] (or the
 * [AmniPreset.HIGH_CONTRAST] preset) switches to the high-contrast variant.
 */
fun paletteFor(
    preset: AmniPreset,
    accentOverride: Long? = null,
    highContrast: Boolean = false,
    cornerStyle: Int = 1,
    fontScale: Float = 1f,
    largeTargets: Boolean = false,
    reduceMotion: Boolean = false,
): AmniPalette {
    val bg = Color(preset.bgHex)
    val accent = Color(accentOverride ?: preset.accent)
    // Only 0 and 2 pick square or round corners. Any other value, including out-of-range ones,
    // gives 16.
    val corner = when (cornerStyle) { 0 -> 6f; 2 -> 24f; else -> 16f }
    // Either source turns it on, so the HIGH_CONTRAST preset is high-contrast even when the toggle
    // is off.
    val hc = highContrast || preset == AmniPreset.HIGH_CONTRAST

    // Try the Helium core first; null falls through to the Kotlin fallback below.
    val ffi = HeliumCore.palette(
        preset.ordinal,
        (accentOverride ?: 0L).toInt(), // 0 = use preset accent
        hc,
    )
    // The core's array must hold at least 14 entries. Indices 0 to 10 fill the colour slots in
    // order, index 12 equal to 1 marks a light palette, and 13 and 11 go last in that order.
    // Corner, font scale, target size and motion always come from the Kotlin arguments. This path
    // returns before the high-contrast overrides below, so high contrast reaches the core only
    // through hc.
    if (ffi != null) {
        return AmniPalette(
            Color(ffi[0]), Color(ffi[1]), Color(ffi[2]), Color(ffi[3]), Color(ffi[4]),
            Color(ffi[5]), Color(ffi[6]), Color(ffi[7]), Color(ffi[8]), Color(ffi[9]),
            Color(ffi[10]), ffi[12] == 1, hc, corner.toFloat(),
            fontScale, largeTargets, reduceMotion,
            Color(ffi[13]), Color(ffi[11]),
        )
    }

    // Kotlin fallback when the core returns no palette.
    val base: AmniPalette = if (preset.light) {
        // Light cards start from white rather than bg, so a 0.04 tint keeps them near-white on any
        // light background.
        val card = lerp(Color.White, accent, 0.04f)
        AmniPalette(
            bg, card, lerp(bg, accent, 0.07f),
            lerp(bg, Color.Black, 0.22f), lerp(bg, Color.Black, 0.36f),
            accent, Color(0xFF0A0D12), Color(0xFF232934), Color(0xFF424B5A),
            Color(0xFFA67600), Color(0xFFC62D42), true,
        )
    } else when (preset) {
        AmniPreset.NIGHT_RED -> AmniPalette(
            Color(0xFF000000), Color(0xFF140404), Color(0xFF200808),
            Color(0xFF5E1717), Color(0xFF942424), accent,
            Color(0xFFFF8A82), Color(0xFFF2665E), Color(0xFFC44D47),
            Color(0xFFFF7A45), Color(0xFFFF3B30), false,
        )
        AmniPreset.NIGHT_AMBER -> AmniPalette(
            Color(0xFF000000), Color(0xFF140D02), Color(0xFF211604),
            Color(0xFF5C3C0A), Color(0xFF946110), accent,
            Color(0xFFFFD891), Color(0xFFF2B655), Color(0xFFC78F38),
            Color(0xFFFFC32B), Color(0xFFFF6B47), false,
        )
        else -> {
            // This flag is the only way the preset reaches base.highContrast, and the useHc check
            // below reads it from there.
            val high = preset == AmniPreset.HIGH_CONTRAST
            AmniPalette(
                bg, lerp(bg, accent, 0.06f), lerp(bg, accent, 0.11f),
                lerp(bg, accent, 0.28f), lerp(bg, accent, 0.42f),
                accent, Color(0xFFFFFFFF), Color(0xFFDCE3EE), Color(0xFFAAB6C8),
                Color(0xFFFFD166), Color(0xFFFF5C70), false, high,
            )
        }
    }
    // Compose the explicit high-contrast toggle (if turned on over a non-HC preset) too.
    val useHc = highContrast || base.highContrast
    // High-contrast: black surfaces with white text and lines on dark bases, white surfaces
    // with black text and lines on light ones; accent and status colours stay as they are.
    return if (useHc && !base.isLight) {
        // The positional arguments replace the first eleven fields. acc, gold and err are
        // passed back unchanged.
        base.copy(
            Color(0xFF000000), Color(0xFF0A0A0A), Color(0xFF141414),
            Color(0xCCFFFFFF), Color(0xFFFFFFFF), base.acc,
            Color(0xFFFFFFFF), Color(0xFFE8E8E8), Color(0xFFC2C2C2),
            base.gold, base.err,
            highContrast = true,
            cornerRadiusDp = corner,
            fontScale = fontScale,
            largeTargets = largeTargets,
            reduceMotion = reduceMotion,
        )
    } else if (useHc && base.isLight) {
        base.copy(
            Color(0xFFFFFFFF), Color(0xFFFFFFFF), Color(0xFFF0F0F0),
            Color(0xFF111111), Color(0xFF000000), base.acc,
            Color(0xFF000000), Color(0xFF1A1A1A), Color(0xFF333333),
            base.gold, base.err,
            highContrast = true,
            cornerRadiusDp = corner,
            fontScale = fontScale,
            largeTargets = largeTargets,
            reduceMotion = reduceMotion,
        )
    } else {
        base.copy(
            cornerRadiusDp = corner,
            fontScale = fontScale,
            largeTargets = largeTargets,
            reduceMotion = reduceMotion,
        )
    }
}

@Composable
fun rememberPalette(theme: UiTheme): AmniPalette = remember(theme) {
    // remember keys on theme equality, so the palette is rebuilt only when a differing UiTheme
    // arrives.
    paletteFor(theme.preset, theme.accent, theme.highContrast, theme.cornerStyle, theme.fontScale, theme.largeTargets, theme.reduceMotion)
}

/* ─── Shared surface primitives ─── */

/** Gradient fill + hairline border + accent-tinted shadow = the "soft surface" feel. */
@Composable
fun SoftSurface(
    modifier: Modifier = Modifier,
    radius: Dp = 20.dp,
    elevated: Boolean = true,
    content: @Composable BoxScope.() -> Unit,
) {
    val p = LocalAmni.current
    // Corner scales with the user's cornerStyle setting (square/soft/round); callers that
    // pass an explicit radius keep it, the default (20.dp) follows the setting.
    val r = if (radius == 20.dp) p.cornerRadiusDp.dp else radius
    val shape = RoundedCornerShape(r)
    // High contrast drops the shadow, so only the border marks the edge.
    val elev = if (elevated && !p.highContrast) {
        modifier.shadow(
            elevation = if (p.isLight) 8.dp else 14.dp,
            shape = shape,
            ambientColor = p.acc.copy(alpha = 0.08f),
            spotColor = Color.Black.copy(alpha = if (p.isLight) 0.45f else 0.45f),
        )
    } else modifier
    // Clipping before the background also clips the content to the shape. The border is drawn with
    // the same shape on top.
    Box(
        modifier = elev
            .clip(shape)
            .background(p.surfaceBrush, shape)
            .border(if (p.highContrast) 1.5.dp else 1.dp, if (p.highContrast) p.line2 else p.hairline, shape),
        content = content,
    )
}

/** Glass panel — gradient with a stronger border. */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    radius: Dp = 18.dp,
    content: @Composable BoxScope.() -> Unit,
) {
    val p = LocalAmni.current
    // As SoftSurface: corner follows the cornerStyle setting for the default radius.
    val r = if (radius == 18.dp) p.cornerRadiusDp.dp else radius
    val shape = RoundedCornerShape(r)
    // High-contrast: a uniform solid panel fill rather than the glass gradient.
    val fill = if (p.highContrast)
        // Two equal stops give a solid fill while keeping a Brush for background().
        Brush.verticalGradient(listOf(p.panel, p.panel))
    else
        Brush.verticalGradient(listOf(p.glassA, p.glassB))
    Box(
        modifier = modifier
            .clip(shape)
            .background(fill, shape)
            .border(if (p.highContrast) 1.5.dp else 1.dp, if (p.highContrast) p.line2 else p.line, shape),
        content = content,
    )
}

/** Rounded bar filled with the accent brush. */
@Composable
fun AccentBar(modifier: Modifier = Modifier) {
    val p = LocalAmni.current
    // RoundedCornerShape caps the radius at half the shorter side, so 99.dp gives fully rounded
    // ends on any bar up to 198dp thick.
    Box(modifier.clip(RoundedCornerShape(99.dp)).background(p.accentBrush))
}
