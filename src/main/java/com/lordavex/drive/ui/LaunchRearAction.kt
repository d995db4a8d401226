/*
 * Hands the captured app to onLaunchRear, then clears blocked; unlike ConfirmLaunchAction, no gate
 * decision is checked before clearing.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState
import com.lordavex.drive.launcher.AppEntry

internal class LaunchRearAction(private val onLaunchRear: Function1<AppEntry, Unit>, private val app: AppEntry, private val blocked: MutableState<AppEntry?>) : Function0<Unit> {
  override fun invoke() {
    onLaunchRear.invoke(this.app);
    blocked.value = null;
  }
}
