/*
 * A () -> Unit callback whose invoke returns without doing anything.
 */
package com.lordavex.drive.ui

private object HomeTilesNoOp : () -> Unit {
  override fun invoke() {
  }
}
