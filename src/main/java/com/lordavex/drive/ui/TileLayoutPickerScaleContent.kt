/*
 * Draws two groups of tappable chips, one for overall UI scale and one for text scale, and
 * highlights the preset that matches the current value. Taps go out through the matching callback.
 * Nothing is stored here, because the current values come in through the constructor, so a
 * highlight moves only when the caller rebuilds this object with the new scale. Content places its
 * labels, chips and spacer side by side with no container of its own, so the enclosing layout
 * decides how they line up.
 */
package com.lordavex.drive.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class TileLayoutPickerScaleContent(
    private val p: AmniPalette,
    private val carUiScale: Float,
    private val onSetCarUiScale: (Float) -> Unit,
    private val fontScale: Float,
    private val onSetFontScale: (Float) -> Unit
) {
    @Composable
    fun Content() {
        Text("UI SIZE:", color = p.soft, fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        // Example: a carUiScale of 1.12 is within 0.04 of 1.15 and lights 115%, while 1.07 is too
        // far from every preset, so no chip lights.
        listOf("85%" to 0.85f, "100%" to 1.00f, "115%" to 1.15f, "130%" to 1.30f).forEach { (lbl, v) ->
            // Scales are floats, so the current one is matched with a small tolerance
            val sel = kotlin.math.abs(carUiScale - v) < 0.04f
            Box(Modifier.clip(RoundedCornerShape(8.dp))
                .background(if (sel) p.acc else p.panel2)
                .border(1.dp, if (sel) p.acc else p.hairline, RoundedCornerShape(8.dp))
                .clickable { onSetCarUiScale(v) }
                .padding(horizontal = 9.dp, vertical = 5.dp), contentAlignment = Alignment.TopStart) {
                Text(lbl, color = if (sel) p.onAcc else p.ink, fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            }
        }
        Spacer(Modifier.width(7.dp))
        Text("TEXT:", color = p.soft, fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        // This row uses the same tolerance, and a fontScale of 0.85 has no preset here, so no chip
        // is selected.
        listOf("STD" to 1.00f, "LG" to 1.15f, "XL" to 1.30f).forEach { (lbl, v) ->
            val sel = kotlin.math.abs(fontScale - v) < 0.04f
            Box(Modifier.clip(RoundedCornerShape(8.dp))
                .background(if (sel) p.acc else p.panel2)
                .border(1.dp, if (sel) p.acc else p.hairline, RoundedCornerShape(8.dp))
                .clickable { onSetFontScale(v) }
                .padding(horizontal = 8.dp, vertical = 5.dp), contentAlignment = Alignment.TopStart) {
                Text(lbl, color = if (sel) p.onAcc else p.ink, fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            }
        }
    }
}
