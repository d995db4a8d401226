/*
 * A (Float) -> Unit callback that receives a value and discards it.
 */
package com.lordavex.drive.ui

private object HomeTilesFloatSinkTwo : (Float) -> Unit {
  override fun invoke(@Suppress("UNUSED_PARAMETER") v: Float) {}
}
