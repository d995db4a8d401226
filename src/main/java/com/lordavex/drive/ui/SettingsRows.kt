/*
 * Small stateless rows that the settings panes stack: header, note, status line, button, toggle,
 * chip choice and link. Every row takes its colours from the LocalAmni palette. PaneCard supplies
 * the shared rounded, bordered row and PaneTitle the title-and-detail column. PaneInfo, PaneButton
 * and PaneToggle build on both, giving the title weight(1f) so the trailing dot, chip or switch is
 * pushed to the right edge. PaneChoice draws its own card as a Column, so its chips can wrap below
 * the title. Values and callbacks all come from the caller.
 */
package com.lordavex.drive.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Rows shared by the settings panes: the same kinds the helium menu prints (header, note, info,
// button, toggle, choice).

@Composable
internal fun PaneHeader(text: String) {
    // The header is uppercased only when drawn; the caller's text keeps its case.
    val p = LocalAmni.current
    Text(
        text.uppercase(), color = p.acc, fontSize = 11.sp, fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Monospace, letterSpacing = 1.sp, modifier = Modifier.padding(top = 6.dp),
    )
}

@Composable
internal fun PaneNote(text: String) {
    Text(text, color = LocalAmni.current.dim, fontSize = 11.sp, fontFamily = Dash.sans)
}

@Composable
private fun PaneCard(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    // The caller's modifier is chained after clip and border but before padding. A toggleable or
    // clickable passed in therefore covers the whole rounded card, padding included.
    val p = LocalAmni.current
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(p.panel)
            .border(1.dp, p.line, RoundedCornerShape(12.dp)).then(modifier).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

@Composable
private fun PaneTitle(title: String, detail: String, modifier: Modifier) {
    val p = LocalAmni.current
    Column(modifier) {
        Text(title, color = p.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = Dash.sans)
        // A blank detail draws no second line; the updates pane's "Check for updates" row passes
        // an empty detail for this.
        if (detail.isNotBlank()) Text(detail, color = p.dim, fontSize = 11.sp, fontFamily = Dash.sans)
    }
}

/** A status line; [ok] true shows green, false red, null neutral. */
@Composable
internal fun PaneInfo(title: String, detail: String, ok: Boolean?) {
    val p = LocalAmni.current
    PaneCard {
        // True and false draw the same filled dot and differ only in colour (ok against err); null
        // draws a hollow dot in the dim colour.
        Text(when (ok) { true -> "●"; false -> "●"; null -> "○" }, color = when (ok) { true -> p.ok; false -> p.err; null -> p.dim })
        PaneTitle(title, detail, Modifier.weight(1f))
    }
}

@Composable
internal fun PaneButton(title: String, detail: String, label: String, onClick: () -> Unit) {
    PaneCard {
        PaneTitle(title, detail, Modifier.weight(1f))
        // The chip's second argument is fixed to true here, whereas PaneChoice passes whether that
        // chip's index is the chosen one.
        ChromeChip(label, true, onClick)
    }
}

@Composable
internal fun PaneToggle(title: String, detail: String, on: Boolean, onChange: (Boolean) -> Unit) {
    val p = LocalAmni.current
    // The whole row toggles, the switch shows the state.
    PaneCard(Modifier.toggleable(value = on, role = Role.Switch, onValueChange = onChange)) {
        PaneTitle(title, detail, Modifier.weight(1f))
        // With onCheckedChange null the Material3 Switch takes no clicks of its own, so a tap is
        // handled only by the row's toggleable and not twice.
        Switch(
            checked = on, onCheckedChange = null,
            colors = SwitchDefaults.colors(checkedTrackColor = p.acc, checkedThumbColor = p.onAcc),
        )
    }
}

/**
 * The opt-in is needed for FlowRow, which wraps chips onto new lines when the options don't fit
 * one row.
 */
@OptIn(ExperimentalLayoutApi::class)
/** A titled row of chips; [selected] is the index of the chosen option, -1 for none. */
@Composable
internal fun PaneChoice(title: String, options: List<String>, selected: Int, onPick: (Int) -> Unit) {
    val p = LocalAmni.current
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(p.panel)
            .border(1.dp, p.line, RoundedCornerShape(12.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(title, color = p.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = Dash.sans)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            // A selected value of -1, or any index outside options, matches no chip, so none is
            // highlighted. onPick receives the index, not the label.
            options.forEachIndexed { i, label -> ChromeChip(label, i == selected, { onPick(i) }) }
        }
    }
}

/** A tappable text link used for the back control. */
@Composable
internal fun PaneLink(text: String, onClick: () -> Unit) {
    // Clipping before clickable keeps the ripple rounded, and the padding after clickable widens
    // the touch area by 10 dp around the text.
    Text(
        text, color = LocalAmni.current.acc, fontSize = 12.sp, fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Monospace,
        modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick).padding(10.dp),
    )
}
