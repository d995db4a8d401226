/*
 * Sets the shared menuOpen state to true whenever it runs.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

internal class OpenMenuAction(private val menuOpen: MutableState<Boolean>) : Function0<Unit> {
  override fun invoke() {
    menuOpen.value = true;
  }
}
