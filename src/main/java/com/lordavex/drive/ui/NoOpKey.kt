/*
 * A function object whose invocation does nothing, for places that need a () -> Unit callback.
 */
package com.lordavex.drive.ui

private object NoOpKey : () -> Unit {
  override fun invoke() {}
}
