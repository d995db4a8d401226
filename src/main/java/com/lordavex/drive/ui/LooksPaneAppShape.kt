/*
 * Click handler that, on each call, launches a coroutine on the given scope to store its fixed
 * shape via setAppShape.
 */
package com.lordavex.drive.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LooksPaneAppShape(
  private val scope: CoroutineScope,
  private val themes: ThemeStore,
  private val shape: AppLauncherShape
) : () -> Unit {

  override fun invoke() {
    scope.launch { themes.setAppShape(shape) }
  }

}
