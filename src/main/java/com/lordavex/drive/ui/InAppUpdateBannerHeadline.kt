/*
 * Shows the banner headline in bold monospace, cut with an ellipsis when it overflows, and sends
 * taps to the details callback. The caller passes in a Modifier to size or place the text.
 */
package com.lordavex.drive.ui

import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

/** Headline text for [InAppUpdateBanner]; tapping it opens the details. */
private class InAppUpdateBannerHeadline(
    private val palette: AmniPalette,
    private val stacked: Boolean,
    private val onOpenDetails: () -> Unit,
    private val headline: String,
) : @Composable (Modifier) -> Unit {
    @Composable
    override fun invoke(mod: Modifier) {
        // Stacked layouts allow up to three lines and others one; the click handler is chained
        // onto the caller's modifier rather than replacing it.
        Text(
            headline,
            color = palette.ink,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
            overflow = TextOverflow.Ellipsis,
            maxLines = if (stacked) 3 else 1,
            modifier = mod.clickable(onClick = onOpenDetails),
        )
    }
}
