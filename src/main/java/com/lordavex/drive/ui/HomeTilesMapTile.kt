/*
 * Tile tap handler that calls onOpenOrbKb only when all three flags are true.
 */
package com.lordavex.drive.ui

internal class HomeTilesMapTile(
  private val hasAmniMap: Boolean,
  private val carSurface: Boolean,
  private val useAmniMap: Boolean,
  private val onOpenOrbKb: () -> Unit,
  private val onToggleExpand: (String) -> Unit,
) : () -> Unit {
  override fun invoke() {
    // If any flag is false, onToggleExpand gets the "MAP" key instead.
    if (hasAmniMap && carSurface && useAmniMap) {
      onOpenOrbKb()
    } else {
      onToggleExpand("MAP")
    }
  }
}
