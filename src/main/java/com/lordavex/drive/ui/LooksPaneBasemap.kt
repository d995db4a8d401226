/*
 * Click handler that, on each call, launches a coroutine on the given scope to store its basemap
 * index via setBasemap.
 */
package com.lordavex.drive.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LooksPaneBasemap(
  private val scope: CoroutineScope,
  private val themes: ThemeStore,
  private val index: Int
) : () -> Unit {

  override fun invoke() {
    scope.launch { themes.setBasemap(index) }
  }

}
