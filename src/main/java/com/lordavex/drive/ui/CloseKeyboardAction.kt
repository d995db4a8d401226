/*
 * Turns the spec's onClose callback into a reusable () -> Unit function object.
 */
package com.lordavex.drive.ui

internal class CloseKeyboardAction(
  private val kb: DashKeyboardSpec,
) : () -> Unit {
  override fun invoke() {
    kb.onClose()
  }
}
