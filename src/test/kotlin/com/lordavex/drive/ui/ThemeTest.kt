/*
 * Checks ThemeStore persistence and the palettes built from a saved theme. Setters write values,
 * and theme.first() reads them back after clamping and de-duplication. paletteFor turns a preset,
 * an optional accent, a high-contrast flag, a corner style and a font scale into an AmniPalette.
 * AmniDriveTheme is checked to expose that palette through LocalAmni, to feed its accent to the
 * Material color scheme, and to scale the ambient font scale.
 */
package com.lordavex.drive.ui

import android.content.Context
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.test.core.app.ApplicationProvider
import com.lordavex.drive.mainThreadComposeRule
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThemeTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val store = ThemeStore(ApplicationProvider.getApplicationContext<Context>())

    @Test
    fun savedPresetAndAccentGiveTheirPalette() = runBlocking {
        store.setPreset(AmniPreset.NIGHT_RED)
        // The accent is a 32-bit ARGB value held in a Long.
        store.setAccent(0xFF112233)
        val t = store.theme.first()
        assertEquals(AmniPreset.NIGHT_RED, t.preset)
        // NIGHT_RED keeps its black background, but the saved accent replaces the preset's own
        // accent.
        val p = paletteFor(t.preset, t.accent)
        assertEquals(Color(0xFF000000), p.bg)
        assertEquals(Color(0xFF112233), p.acc)
        // A new preset drops the custom accent.
        store.setPreset(AmniPreset.AMNI_LIGHT)
        val t2 = store.theme.first()
        assertNull(t2.accent)
        assertTrue(paletteFor(t2.preset, t2.accent).isLight)
    }

    @Test
    fun outOfRangeValuesAreClampedAndWidgetListNeverEmpty() = runBlocking {
        // 2f is above the cap and is stored as 1.4f. Dock position 9 is stored as 2.
        store.setFontScale(2f)
        store.setDockPosition(9)
        // The duplicate CLOCK is dropped and first-seen order is kept, so the list becomes CLOCK,
        // COMPASS.
        store.setWidgets(listOf(DashWidget.CLOCK, DashWidget.CLOCK, DashWidget.COMPASS))
        store.theme.first().let {
            assertEquals(1.4f, it.fontScale)
            assertEquals(2, it.dockPosition)
            assertEquals(listOf(DashWidget.CLOCK, DashWidget.COMPASS), it.widgets)
        }
        // An empty widget list is never stored as is: reading it back gives DashWidget.DEFAULTS.
        store.setWidgets(emptyList())
        assertEquals(DashWidget.DEFAULTS, store.theme.first().widgets)
    }

    @Test
    fun highContrastAndCornerStyleShapeThePalette() {
        // High contrast forces a pure black background with white ink on a dark preset, and a pure
        // white background on a light one. Corner style 0 gives 6 dp and corner style 7 gives 16
        // dp.
        val dark = paletteFor(AmniPreset.AMNI_DARK, null, highContrast = true, cornerStyle = 0)
        assertEquals(Color(0xFF000000), dark.bg)
        assertEquals(Color(0xFFFFFFFF), dark.ink)
        assertEquals(6f, dark.cornerRadiusDp)
        val light = paletteFor(AmniPreset.AMNI_LIGHT, null, highContrast = true, cornerStyle = 7)
        assertEquals(Color(0xFFFFFFFF), light.bg)
        assertEquals(16f, light.cornerRadiusDp)
        // The HIGH_CONTRAST preset turns on highContrast even without the flag, while OLED does
        // not.
        assertTrue(paletteFor(AmniPreset.HIGH_CONTRAST, null).highContrast)
        assertFalse(paletteFor(AmniPreset.OLED, null).highContrast)
    }

    @Test
    fun amniDriveThemeProvidesPaletteSchemeAndFontScale() {
        val pal = paletteFor(AmniPreset.CYBERPUNK, null, fontScale = 1.25f)
        var seen: AmniPalette? = null
        var primary = Color.Unspecified
        var fontScale = 0f
        var base = 0f
        compose.setContent {
            // The ambient font scale is read outside the theme, so the 1.25 factor can be checked
            // relative to it.
            base = LocalDensity.current.fontScale
            AmniDriveTheme(pal) {
                seen = LocalAmni.current
                primary = MaterialTheme.colorScheme.primary
                fontScale = LocalDensity.current.fontScale
            }
        }
        compose.waitForIdle()
        assertEquals(pal, seen)
        assertEquals(Color(AmniPreset.CYBERPUNK.accent), primary)
        // The theme multiplies the existing font scale rather than replacing it, so 1.25 on a base
        // of 1.0 gives 1.25.
        assertEquals(base * 1.25f, fontScale, 0.001f)
    }
}
