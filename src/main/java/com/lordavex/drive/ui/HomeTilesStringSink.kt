/*
 * A (String) -> Unit callback that accepts a message and does nothing.
 */
package com.lordavex.drive.ui

private object HomeTilesStringSink : (String) -> Unit {
  override fun invoke(@Suppress("UNUSED_PARAMETER") msg: String) {
  }
}
