/*
 * Click handler that, on each call, launches a coroutine on the given scope to store its layout
 * mode via setTileLayout.
 */
package com.lordavex.drive.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LooksPaneTileLayout(
  private val scope: CoroutineScope,
  private val themes: ThemeStore,
  private val mode: TileLayout
) : () -> Unit {

  override fun invoke() {
    scope.launch { themes.setTileLayout(mode) }
  }

}
