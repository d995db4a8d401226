/*
 * Returns a handler that only forwards to the onToggleExpand callback.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.Composable

@Composable
private fun ToggleExpandAction(onToggleExpand: () -> Unit): () -> Unit = { onToggleExpand() }
