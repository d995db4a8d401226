/*
 * Renders the font scale presets as chips. A tap launches themeStore.setFontScale with that
 * preset's value on the given scope.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

internal class FontScaleChips(private val theme: UiTheme, private val scope: CoroutineScope, private val themeStore: ThemeStore) :
        @Composable
        () -> Unit {
    @Composable
    override fun invoke() {
        // The presets are at least 0.10 apart, so the 0.04 match selects at most one. For example,
        // a stored 1.25 selects Large.
        listOf("Standard" to 1.0f, "Comfortable" to 1.12f, "Large" to 1.22f, "XL" to 1.32f).forEach { (label, value) ->
            WizardChip(
                label,
                selected = abs(theme.fontScale - value) < 0.04f,
                onClick = { scope.launch { themeStore.setFontScale(value) } },
            )
        }
    }
}
