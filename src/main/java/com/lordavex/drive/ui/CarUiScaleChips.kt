/*
 * Renders the car UI scale presets as chips. Tapping a chip launches themeStore.setCarUiScale with
 * that preset's value on the given scope.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

internal class CarUiScaleChips(private val theme: UiTheme, private val scope: CoroutineScope, private val themeStore: ThemeStore) :
        @Composable
        () -> Unit {
    @Composable
    override fun invoke() {
        // The presets are at least 0.15 apart, so the 0.04 tolerance marks at most one chip. For
        // example, a stored 1.12 selects 115%.
        listOf("85%" to 0.85f, "100%" to 1f, "115%" to 1.15f, "130%" to 1.30f).forEach { (label, value) ->
            WizardChip(
                label,
                // A preset counts as selected when the stored scale is within tolerance of it.
                selected = abs(theme.carUiScale - value) < 0.04f,
                onClick = { scope.launch { themeStore.setCarUiScale(value) } },
            )
        }
    }
}
