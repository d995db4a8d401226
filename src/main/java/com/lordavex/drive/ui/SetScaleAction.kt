/*
 * Each call launches a coroutine in scope passing the stored i to ThemeStore.setScale and returns
 * at once.
 */
package com.lordavex.drive.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SetScaleAction(private val scope: CoroutineScope, private val themes: ThemeStore, private val i: Int) : () -> Unit {
    override fun invoke() {
        scope.launch { themes.setScale(i) }
    }
}
