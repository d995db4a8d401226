/*
 * Calls the passenger-confirmation callback first, then onLaunch for the captured app; only an
 * allowing GateDecision stores the app as the embedded media app and clears blocked, otherwise
 * both states stay untouched.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState
import com.lordavex.drive.gate.GateDecision
import com.lordavex.drive.launcher.AppEntry

internal class ConfirmLaunchAction(private val onConfirmPassenger: Function0<Unit>, private val onLaunch: Function1<AppEntry, GateDecision>, private val app: AppEntry, private val embeddedMediaApp: MutableState<AppEntry?>, private final val blocked: MutableState<AppEntry?>) : Function0<Unit> {
  override fun invoke() {
    this.onConfirmPassenger.invoke();
    if (this.onLaunch.invoke(this.app).allow) {
      embeddedMediaApp.value = this.app;
      blocked.value = null;
    }
  }
}
