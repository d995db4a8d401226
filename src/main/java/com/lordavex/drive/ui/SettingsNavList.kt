/*
 * Draws the Settings navigation column from three caller-owned MutableState values (advanced mode,
 * current page, and pane open), so every tap here writes shared state that the caller's detail
 * pane recomposes from. The OTA state is only read, to decide whether the Updates row gets a count
 * badge. Rows are rebuilt on each recomposition from SettingsPage.entries, so the list shown
 * always reflects the current advanced flag. The caller must supply a primaryPages set that
 * matches the pages it treats as basic, because both the filter and the fallback on hiding depend
 * on it.
 */
package com.lordavex.drive.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordavex.drive.update.OtaUpdater

/**
 * Sidebar listing the Settings pages.
 *
 * Renders the categories the current mode exposes (the primary ones, or
 * all of them once [advancedState] is on) as a tappable column, followed by the
 * Advanced / Hide-Advanced toggle. Tapping a category selects it and opens the
 * detail pane; in [compact] mode a category is only highlighted while the pane
 * is open, and a trailing chevron is drawn. The Updates entry shows a trailing
 * "(N)" badge when [ota] has pending updates.
 */
@Composable
fun SettingsNavList(
    palette: AmniPalette,
    primaryPages: Set<SettingsPage>,
    advancedState: MutableState<Boolean>,
    compact: Boolean,
    pageState: MutableState<SettingsPage>,
    paneOpenState: MutableState<Boolean>,
    ota: State<OtaUpdater.OtaState>,
) {
    Column(
        modifier = Modifier
            .padding(8.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Filtering keeps the enum declaration order; with advanced off and an empty primaryPages,
        // only the toggle is drawn.
        val visiblePages = SettingsPage.entries.filter { advancedState.value || it in primaryPages }

        for (page in visiblePages) {
            // In compact mode the selected page stays unhighlighted while the pane is closed, e.g.
            // page LOOKS with paneOpenState false gives isSelected false.
            val isSelected = pageState.value == page && (!compact || paneOpenState.value)
            // A totalUpdatesCount of 3 yields " (3)" appended to the title; any count of zero or
            // less leaves the suffix empty.
            val updateBadge = if (page == SettingsPage.UPDATES && ota.value.totalUpdatesCount > 0) {
                " (${ota.value.totalUpdatesCount})"
            } else {
                ""
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (isSelected) palette.accDim else Color.Transparent)
                    .border(
                        1.dp,
                        if (isSelected) palette.acc.copy(alpha = 0.4f) else Color.Transparent,
                        RoundedCornerShape(12.dp)
                    )
                    .clickable {
                        // The page is set together with opening the pane so the pane opens on the
                        // row just tapped.
                        pageState.value = page
                        paneOpenState.value = true
                    }
                    .padding(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = page.icon,
                    fontSize = 18.sp,
                    color = Color.Unspecified
                )
                // Weight 1f lets the text column take the leftover width, which pushes the compact
                // chevron to the trailing edge.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // A non-empty badge also colours the title with the accent, so Updates stands
                    // out even when it is not selected.
                    Text(
                        text = page.title + updateBadge,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                        color = if (isSelected || updateBadge.isNotEmpty()) palette.acc else palette.ink,
                        letterSpacing = 1.sp
                    )
                    Text(
                        text = page.sub,
                        fontSize = 9.sp,
                        color = palette.dim
                    )
                }
                // The chevron appears only in compact mode, where tapping a row opens the pane.
                if (compact) {
                    Text(
                        text = "›",
                        fontSize = 18.sp,
                        color = palette.dim
                    )
                }
            }
        }

        // Advanced/Hide toggle
        Text(
            text = if (advancedState.value) "HIDE ADVANCED" else "ADVANCED",
            fontSize = 11.sp,
            color = palette.dim,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
            letterSpacing = 1.sp,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .clickable {
                    // Hiding advanced while an advanced-only page is selected would leave the
                    // selection pointing at a page no longer listed.
                    advancedState.value = !advancedState.value
                    // In that case the selection falls back to LOOKS; a page in primaryPages is
                    // kept as it is.
                    if (!advancedState.value && pageState.value !in primaryPages) {
                        pageState.value = SettingsPage.LOOKS
                    }
                }
                .padding(horizontal = 12.dp, vertical = 14.dp),
        )
    }
}
