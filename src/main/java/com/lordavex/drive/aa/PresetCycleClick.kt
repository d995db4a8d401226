/*
 * Click handler that saves the next theme preset through the theme store on a coroutine.
 */
package com.lordavex.drive.aa

import android.util.Log
import androidx.compose.runtime.State
import com.lordavex.drive.AmniDriveApp
import com.lordavex.drive.ui.AmniPreset
import com.lordavex.drive.ui.UiTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PresetCycleClick(
    private val scope: CoroutineScope,
    private val themeState: State<UiTheme>,
    private val app: AmniDriveApp,
) : () -> Unit {
    override fun invoke() {
        // Logs the preset being cycled away from, then stores the next one (wrapping around).
        Log.i("Amni.Theme", "cycle from ${themeState.value.preset}")
        scope.launch {
            // Failures while picking or saving the preset are logged rather than thrown into the
            // scope.
            runCatching {
                val all = AmniPreset.entries
                // With three presets, ordinal 2 gives (2 + 1) % 3 = 0, wrapping to the first.
                val next = all[(themeState.value.preset.ordinal + 1) % all.size]
                app.themeStore.setPreset(next)
            }.onFailure { Log.e("Amni.Theme", "setPreset fail ${it.message}", it) }
        }
    }
}
