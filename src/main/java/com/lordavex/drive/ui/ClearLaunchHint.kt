/*
 * Clears a non-null launch hint after 3.2 seconds; a null hint returns at once.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun clearLaunchHintAfterDelay(launchHint: MutableState<String?>) {
    if (launchHint.value != null) {
        delay(3200)
        launchHint.value = null
    }
}
