package com.lordavex.drive.ui

import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope

/**
 * Exactly one chip shows as selected when dockPosition is 0 or 1; any other value leaves both
 * unselected.
 */
private class DockChipsContent(
    private val theme: UiTheme,
    private val scope: CoroutineScope,
    private val themeStore: ThemeStore,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Dock position 1 is the bottom center dock, 0 the left driver rail.
        WizardChip("Bottom Center Dock", theme.dockPosition == 1, BottomDockAction(scope, themeStore))
        WizardChip("Left Driver Rail", theme.dockPosition == 0, LeftRailAction(scope, themeStore))
    }
}
