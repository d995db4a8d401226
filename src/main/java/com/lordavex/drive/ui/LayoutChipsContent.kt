/*
 * Composable content that draws one WizardChip per tile layout and marks the theme's current
 * layout as selected. Tapping a chip saves that layout to the theme store in a coroutine.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LayoutChipsContent(
    private val theme: UiTheme,
    private val scope: CoroutineScope,
    private val themeStore: ThemeStore,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The list order is the on-screen chip order, and each pair holds the enum value and its
        // label.
        val layouts = listOf(
            TileLayout.AUTO to "✦ Auto",
            TileLayout.DRUM_3D to "◎ 3D Dash Roller",
            TileLayout.SOLAR_ORBIT to "◎ Solar Orbit",
            TileLayout.TWIN_CHRONO to "◯ Twin Chrono",
            TileLayout.HEX_COCKPIT to "⬡ Aero Hex",
            TileLayout.CAPSULE_DECK to "⬭ Capsule Deck",
            TileLayout.BALANCED to "⊞ Tri-Cockpit",
        )
        // Each chip's lambda captures its own layout, so a tap saves that chip's value.
        layouts.forEach { (layout, label) ->
            WizardChip(label, theme.tileLayout == layout, { scope.launch { themeStore.setTileLayout(layout) } })
        }
    }
}
