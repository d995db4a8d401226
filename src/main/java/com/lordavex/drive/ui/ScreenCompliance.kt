/*
 * Layout helpers for Compose screens: a fixed page width, two modifiers that pad content by window
 * insets so it stays clear of system UI, and a row of chips that wraps onto new lines.
 */
package com.lordavex.drive.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

val PageMaxWidth = 720.dp

// Keeps screen content clear of the system bars, display cutout and IME.
@Composable
fun Modifier.safeScreen(): Modifier = windowInsetsPadding(WindowInsets.safeDrawing)

/**
 * Pads for the system bars and display cutout only, so unlike safeScreen the content does not
 * shift when the keyboard opens.
 */
@Composable
fun Modifier.safeBars(): Modifier =
    windowInsetsPadding(WindowInsets.systemBars.union(WindowInsets.displayCutout))

/**
 * The one gap value spaces items within a line and also separates wrapped lines, so the default
 * gives 7 dp both ways.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChipFlow(
    modifier: Modifier = Modifier,
    gap: Dp = 7.dp,
    content: @Composable () -> Unit,
) {
    // Filling the width makes items wrap at the parent's edge rather than at their own combined
    // width.
    FlowRow(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(gap),
        verticalArrangement = Arrangement.spacedBy(gap),
        content = { content() },
    )
}
