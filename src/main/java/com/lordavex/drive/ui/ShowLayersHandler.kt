/*
 * Copies the Boolean it receives into the shared showLayers state, true or false.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

internal class ShowLayersHandler(private final val showLayers: MutableState<Boolean>) : Function1<Boolean, Unit> {
  override fun invoke(it: Boolean) {
    showLayers.value = it;
  }
}
