/*
 * Draws the update banner's three actions as sibling elements with no container of their own, so
 * the calling layout decides how they line up: an accent install pill, an outlined NOTES pill that
 * opens details, and a ✕ that dismisses. The class implements a composable function type, so an
 * instance can be passed wherever banner content is expected. All inputs are fixed at
 * construction.
 */
package com.lordavex.drive.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Compact install, notes and dismiss actions for the update banner. */
private class InAppUpdateBannerActions(
    private val palette: AmniPalette,
    private val busy: Boolean,
    private val onInstallNow: () -> Unit,
    private val onOpenDetails: () -> Unit,
    private val onDismiss: () -> Unit,
    private val ctaLabel: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Clip comes before background so the fill takes the rounded shape, and clickable comes
        // before padding so the padded area is tappable too. While busy, only this pill stops
        // taking taps; NOTES and dismiss stay active.
        Box(
            modifier =
                Modifier
                    .clip(RoundedCornerShape(99.dp))
                    .background(palette.acc)
                    .clickable(enabled = !busy, onClick = onInstallNow)
                    .padding(horizontal = 11.dp, vertical = 5.dp),
        ) {
            Text(
                ctaLabel,
                color = palette.onAcc,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                maxLines = 1,
            )
        }
        // The border uses the same 99.dp shape as the clip, so the outline follows the rounded
        // fill.
        Box(
            modifier =
                Modifier
                    .clip(RoundedCornerShape(99.dp))
                    .background(palette.panel2)
                    .border(1.dp, palette.hairline, RoundedCornerShape(99.dp))
                    .clickable(onClick = onOpenDetails)
                    .padding(horizontal = 8.dp, vertical = 5.dp),
        ) {
            Text(
                "NOTES",
                color = palette.soft,
                fontSize = 9.5.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                maxLines = 1,
            )
        }
        // Padding follows clickable, which widens the tap area around the small glyph.
        Text(
            "✕",
            color = palette.dim,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.clickable(onClick = onDismiss).padding(horizontal = 8.dp, vertical = 5.dp),
        )
    }
}
