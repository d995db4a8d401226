/*
 * Returns a handler that hides the keyboard by setting showKb to false.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun HideKeyboardAction(showKb: MutableState<Boolean>): () -> Unit = { showKb.value = false }
