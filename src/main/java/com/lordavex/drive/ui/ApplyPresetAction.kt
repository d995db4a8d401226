/*
 * Turns a preset into a no-argument callback that launches a coroutine passing it to
 * ThemeStore.setPreset.
 */
package com.lordavex.drive.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ApplyPresetAction(private val scope: CoroutineScope, private val themes: ThemeStore, private val preset: AmniPreset) : () -> Unit {
    override fun invoke() {
        scope.launch { themes.setPreset(preset) }
    }
}
