package com.lordavex.drive.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.shape.RoundedCornerShape

// On-screen touch keyboard for the car tile: input preview, letter and symbol rows, and action keys.
@Composable
fun CarTouchKeyboard(
    preview: String,
    voiceStatus: String?,
    onText: (String) -> Unit,
    onBackspace: () -> Unit,
    onEnter: () -> Unit,
    onVoice: (() -> Unit)? = null,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "Type place, song, or search…",
    enterLabel: String = "SEARCH ↵",
    onClear: (() -> Unit)? = null,
    onAutoGo: (() -> Unit)? = null,
    isMapMode: Boolean = false,   // the extra bottom key types "," instead of ".com"
) {
    val p = LocalAmni.current
    var symMode by remember { mutableStateOf(false) }   // 123/ABC numeric-symbol layer
    var shiftOn by remember { mutableStateOf(false) }   // one-shot capitalize for the next letter
    val previewScroll = rememberScrollState()

    // Re-runs whenever the text or the voice status changes and pins the strip to its end, so the
    // newest characters and the caret stay in view once the text is wider than the strip.
    LaunchedEffect(preview, voiceStatus) { previewScroll.scrollTo(previewScroll.maxValue) }

    // The symbol layer takes precedence over shift, and shift swaps in uppercase rows so the key
    // labels show capitals.
    val letterRows = when {
        symMode -> listOf("1234567890", "@._-/:;?!,", "+=&%#()'\"")
        shiftOn -> listOf("QWERTYUIOP", "ASDFGHJKL", "ZXCVBNM")
        else    -> listOf("qwertyuiop", "asdfghjkl", "zxcvbnm")
    }

    BoxWithConstraints(modifier.fillMaxWidth()) {
        // Branch order matters: the 205dp test must come before the 250dp one. The 1dp lower bound
        // keeps a zero height out of the short-height branches, and an unbounded height is never
        // in either range. For example, maxHeight 230dp gives 26dp keys, and an unbounded height
        // at 400dp wide gives 29dp.
        val keyHeightLimit = when {
            maxHeight in 1.dp..205.dp -> 22.dp
            maxHeight in 1.dp..250.dp -> 26.dp
            maxWidth >= 360.dp        -> if (maxWidth < 430.dp) 29.dp else 33.dp
            else                      -> 26.dp
        }
        // Action and gap sizes follow the key height: a height limit of 26dp or less means a short
        // panel, so 28dp actions and 2dp gaps are used.
        val actionHeight = if (keyHeightLimit <= 26.dp) 28.dp else 33.dp
        val rowGap = if (keyHeightLimit <= 26.dp) 2.dp else 3.dp
        // Uses the same 430dp split as the key-height choice, so the wide layout always pairs 33dp
        // keys with the larger text.
        val compact = maxWidth < 430.dp
        val keyText = if (compact) 12.sp else 14.sp

        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(p.panel.copy(0.98f))
                .border(1.dp, p.acc.copy(0.55f), RoundedCornerShape(12.dp))
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}   // consume taps so they never reach the tile beneath
                .padding(horizontal = if (compact) 4.dp else 6.dp,
                         vertical = if (maxHeight in 1.dp..250.dp) 3.dp else 5.dp),
            verticalArrangement = Arrangement.spacedBy(rowGap),
        ) {
            // ── Type-preview strip: what the user has typed, at a readable size
            Row(
                Modifier.fillMaxWidth().height(actionHeight),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    Modifier
                        .weight(1f)
                        .height(actionHeight - 2.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(p.bg)
                        .border(1.dp, p.acc.copy(0.7f), RoundedCornerShape(8.dp))
                        .padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon follows voiceStatus, not whether voice input is available, so it
                    // shows 🎤 only while a status is present.
                    Text(
                        if (!voiceStatus.isNullOrBlank()) "🎤" else "🔎",
                        fontSize = 12.5.sp,
                    )
                    Row(
                        Modifier.weight(1f).horizontalScroll(previewScroll),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        if (preview.isNotEmpty()) {
                            Text(preview, color = p.ink, fontSize = if (compact) 13.sp else 14.5.sp,
                                fontWeight = FontWeight.Bold, fontFamily = FontFamily.SansSerif,
                                softWrap = false, maxLines = 1)
                            // Caret bar drawn right after the text. It scrolls with the text, so
                            // the end-scroll above keeps it visible.
                            Box(Modifier.padding(start = 1.dp).width(2.dp).height(16.dp).background(p.acc))
                        } else {
                            // While the field is empty, a non-blank voice status replaces the
                            // placeholder and is drawn in the accent colour.
                            Text(if (!voiceStatus.isNullOrBlank()) voiceStatus else placeholder,
                                color = if (!voiceStatus.isNullOrBlank()) p.acc else p.soft,
                                fontSize = if (compact) 10.5.sp else 11.5.sp,
                                fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace,
                                softWrap = false, maxLines = 1)
                        }
                    }
                    // Clear is offered only when there is text to clear and a handler is supplied.
                    // In the compact layout it shrinks to a glyph.
                    if (preview.isNotEmpty() && onClear != null) {
                        Box(
                            Modifier.clip(RoundedCornerShape(6.dp)).background(p.panel2)
                                .clickable { onClear() }.padding(horizontal = 6.dp, vertical = 2.dp)
                        ) { Text(if (compact) "✕" else "CLEAR", color = p.soft, fontSize = 9.5.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace) }
                    }
                }
                // Close is always present, and in the compact layout it shrinks to a glyph to
                // leave room for the preview.
                Box(
                    Modifier.height(actionHeight - 2.dp).clip(RoundedCornerShape(8.dp)).background(p.panel2)
                        .border(1.dp, p.hairline, RoundedCornerShape(8.dp)).clickable { onClose() }
                        .padding(horizontal = if (compact) 8.dp else 10.dp),
                    contentAlignment = Alignment.Center,
                ) { Text(if (compact) "✕" else "HIDE ✕", color = p.ink, fontSize = 10.5.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace) }
            }

            // ── Letter rows: QWERTY / symbols (⇧ and ⌫ on the third row)
            letterRows.forEachIndexed { rowIdx, row ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(rowGap),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Shift appears only on the letter layer. The symbol layer's third row still
                    // gets backspace, so its keys share the row with one 1.3-weight key instead of
                    // two.
                    if (rowIdx == 2 && !symMode) {
                        Box(
                            Modifier.weight(1.3f).height(keyHeightLimit).clip(RoundedCornerShape(7.dp))
                                .background(if (shiftOn) p.acc else p.panel2)
                                .border(1.dp, if (shiftOn) p.acc else p.hairline, RoundedCornerShape(7.dp))
                                .clickable { shiftOn = !shiftOn },
                            contentAlignment = Alignment.Center,
                        ) { Text("⇧", color = if (shiftOn) p.onAcc else p.ink, fontSize = keyText, fontWeight = FontWeight.Bold) }
                    }
                    row.forEach { ch ->
                        Box(
                            Modifier.weight(1f).height(keyHeightLimit).clip(RoundedCornerShape(7.dp)).background(p.panel2)
                                .border(1.dp, p.hairline, RoundedCornerShape(7.dp))
                                .clickable {
                                    // uppercaseChar leaves digits and symbols unchanged, so a
                                    // pending shift is still used up by a symbol key.
                                    val out = if (shiftOn) ch.uppercaseChar() else ch
                                    onText(out.toString())
                                    // Shift is cleared after one character, so capitals must be
                                    // re-armed per letter.
                                    if (shiftOn) shiftOn = false   // one-shot shift
                                },
                            contentAlignment = Alignment.Center,
                        ) { Text(ch.toString(), color = p.ink, fontSize = keyText, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace) }
                    }
                    if (rowIdx == 2) {
                        Box(
                            Modifier.weight(1.3f).height(keyHeightLimit).clip(RoundedCornerShape(7.dp)).background(p.panel2)
                                .border(1.dp, p.err.copy(0.5f), RoundedCornerShape(7.dp)).clickable { onBackspace() },
                            contentAlignment = Alignment.Center,
                        ) { Text("⌫", color = p.err, fontSize = keyText, fontWeight = FontWeight.Bold) }
                    }
                }
            }

            // ── Bottom row: 123 · 🎤 · .com · space · enter · GO
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(rowGap), verticalAlignment = Alignment.Top) {
                Box(
                    Modifier.weight(1.1f).height(keyHeightLimit).clip(RoundedCornerShape(7.dp)).background(p.panel2)
                        .border(1.dp, p.hairline, RoundedCornerShape(7.dp))
                        .clickable { symMode = !symMode },
                    contentAlignment = Alignment.Center,
                ) { Text(if (symMode) "ABC" else "123", color = p.acc, fontSize = 10.5.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace) }
                // The voice key is left out when there is no handler, and the remaining weights
                // share its space.
                if (onVoice != null) {
                    Box(
                        Modifier.weight(0.95f).height(keyHeightLimit).clip(RoundedCornerShape(7.dp))
                            .background(if (!voiceStatus.isNullOrBlank()) p.acc else p.accDim)
                            .border(1.dp, p.acc.copy(0.7f), RoundedCornerShape(7.dp)).clickable { onVoice() },
                        contentAlignment = Alignment.Center,
                    ) { Text("🎤", fontSize = 13.sp) }
                }
                // The label and the typed text use the same isMapMode test, so the key always
                // types what it shows.
                Box(
                    Modifier.weight(0.9f).height(keyHeightLimit).clip(RoundedCornerShape(7.dp)).background(p.panel2)
                        .border(1.dp, p.hairline, RoundedCornerShape(7.dp))
                        .clickable { onText(if (isMapMode) "," else ".com") },
                    contentAlignment = Alignment.Center,
                ) { Text(if (isMapMode) "," else ".com", color = p.soft, fontSize = 10.5.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace) }
                Box(
                    Modifier.weight(2.35f).height(keyHeightLimit).clip(RoundedCornerShape(7.dp)).background(p.panel2)
                        .border(1.dp, p.hairline, RoundedCornerShape(7.dp)).clickable { onText(" ") },
                    contentAlignment = Alignment.Center,
                ) { Text("SPACE", color = p.soft, fontSize = 10.5.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace) }
                // When a GO handler exists, enter is drawn dimmed and GO takes the filled accent,
                // making GO the primary action.
                Box(
                    Modifier.weight(if (compact) 1.25f else 1.45f).height(keyHeightLimit).clip(RoundedCornerShape(7.dp))
                        .background(if (onAutoGo != null) p.accDim else p.acc).border(1.dp, p.acc, RoundedCornerShape(7.dp))
                        .clickable { onEnter() },
                    contentAlignment = Alignment.Center,
                ) {
                    // In the compact layout, labels longer than 6 characters fall back to the
                    // glyph. The default "SEARCH ↵" is 8 characters, so it shows only "↵".
                    Text(if (compact && enterLabel.length > 6) "↵" else enterLabel,
                        color = if (onAutoGo != null) p.acc else p.onAcc,
                        fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
                        maxLines = 1)
                }
                if (onAutoGo != null) {
                    Box(
                        Modifier.weight(1.15f).height(keyHeightLimit).clip(RoundedCornerShape(7.dp)).background(p.acc)
                            .clickable { onAutoGo() },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("GO ↱", color = p.onAcc,
                            fontSize = 10.5.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
                            maxLines = 1)
                    }
                }
            }
        }
    }
}
