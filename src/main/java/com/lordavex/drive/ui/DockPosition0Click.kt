/*
 * Click handler that launches themeStore.setDockPosition(0) in a coroutine on the supplied scope.
 */
package com.lordavex.drive.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DockPosition0Click(private val scope: CoroutineScope, private val themeStore: ThemeStore) :
        () -> Unit {
    override fun invoke() {
        scope.launch { themeStore.setDockPosition(0) }
    }
}
