/*
 * Callback that resets the shared blocked app state to null when invoked.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState
import com.lordavex.drive.launcher.AppEntry

internal class DismissBlockedAction(private val blocked: MutableState<AppEntry?>) : Function0<Unit> {
  override fun invoke() {
    blocked.value = null;
  }
}
