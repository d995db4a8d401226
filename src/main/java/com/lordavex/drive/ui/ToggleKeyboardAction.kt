/*
 * Returns a handler that flips showKb, opening a hidden keyboard or closing an open one.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun ToggleKeyboardAction(showKb: MutableState<Boolean>): () -> Unit = { showKb.value = !showKb.value }
