/*
 * Returns a handler that only forwards to the onSwitchBuiltIn callback.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.Composable

@Composable
private fun SwitchBuiltInAction(onSwitchBuiltIn: () -> Unit): () -> Unit = { onSwitchBuiltIn() }
