/*
 * Compose-observed holder for the active keyboard spec; null means none is active.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class DashKeyboardHost {
    var active: DashKeyboardSpec? by mutableStateOf(null)
}
