/*
 * Click handler that, on each call, launches a coroutine on the given scope to store its fixed
 * scale via setCarUiScale.
 */
package com.lordavex.drive.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LooksPaneCarUiScale(
  private val scope: CoroutineScope,
  private val themes: ThemeStore,
  private val scale: Float
) : () -> Unit {

  override fun invoke() {
    scope.launch { themes.setCarUiScale(scale) }
  }

}
