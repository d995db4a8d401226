/*
 * Each call launches a coroutine in scope passing the stored v to ThemeStore.setDockPosition,
 * without waiting.
 */
package com.lordavex.drive.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SetDockPositionAction(private val scope: CoroutineScope, private val themes: ThemeStore, private val v: Int) : () -> Unit {
    override fun invoke() {
        scope.launch { themes.setDockPosition(v) }
    }
}
