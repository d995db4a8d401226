/*
 * Wraps the dismiss callback as a no-argument action that forwards each call.
 */
package com.lordavex.drive.ui

internal class GateSheetDismiss(
  private val onDismiss: () -> Unit,
) : () -> Unit {
  override fun invoke() {
    onDismiss()
  }
}
