/*
 * Click handler that saves an accent choice through ThemeStore in a coroutine started on the given
 * scope, one launch per call.
 */
package com.lordavex.drive.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LooksPaneAccent(
  private val scope: CoroutineScope,
  private val themes: ThemeStore,
  private val selected: Boolean,
  private val accent: Long
) : () -> Unit {

  override fun invoke() {
    // A selected accent passes null, so tapping it again clears the accent instead of setting it
    // twice.
    scope.launch { themes.setAccent(if (selected) null else accent) }
  }

}
