/*
 * Returns a handler that only forwards to the onOpenStudio callback.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.Composable

@Composable
private fun OpenStudioAction(onOpenStudio: () -> Unit): () -> Unit = { onOpenStudio() }
