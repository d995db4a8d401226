/*
 * A () -> Unit callback whose invoke body is empty.
 */
package com.lordavex.drive.ui

private object HomeTilesNoOpTwo : () -> Unit {
  override fun invoke() {
  }
}
