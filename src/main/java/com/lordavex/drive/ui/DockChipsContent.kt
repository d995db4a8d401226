package com.lordavex.drive.ui

import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Exactly one chip shows as selected when dockPosition is 0 or 1; any other value leaves both
 * unselected.
 */
internal class DockChipsContent(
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

/** Puts the nav dock at the bottom centre (dock position 1). */
internal class BottomDockAction(private val scope: CoroutineScope, private val themeStore: ThemeStore) : () -> Unit {
    override fun invoke() { scope.launch { themeStore.setDockPosition(1) } }
}

/** Puts the nav dock on the left driver rail (dock position 0). */
internal class LeftRailAction(private val scope: CoroutineScope, private val themeStore: ThemeStore) : () -> Unit {
    override fun invoke() { scope.launch { themeStore.setDockPosition(0) } }
}
