package com.lordavex.drive.ui

import android.content.Context
import android.view.Surface
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lordavex.drive.launcher.CarEmbed
import com.lordavex.drive.voice.VoiceSearch
import kotlin.math.roundToInt

private fun amniMapEmbedTileLambda10(state: MutableState<Triple<Surface?, Int, Int>>): Triple<Surface?, Int, Int> {
    return state.value
}

fun amniMapEmbedTileLambda13(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun amniMapEmbedTileLambda14(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

fun amniMapEmbedTileLambda16(state: MutableState<String>): String {
    return state.value
}

private fun amniMapEmbedTileLambda19(state: MutableState<String>): String {
    return state.value
}

@Composable
fun CarIconButton(icon: ImageVector, desc: String, size: Dp = 41.dp, iconSize: Dp = 23.dp, primary: Boolean = false, on: Boolean = false, onClick: () -> Unit) {
    val c = localAmni.current
    // When primary is set, the accent brush is used whatever on is. Only a non-primary button
    // switches between acc and panel2.
    Box(
        Modifier
            .size(size)
            .clip(CircleShape)
            .then(if (primary) Modifier.background(c.accentBrush) else Modifier.background(if (on) c.acc else c.panel2))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The tint follows the background, using onAcc for both filled states and ink on panel2.
        Icon(imageVector = icon, contentDescription = desc, modifier = Modifier.size(iconSize), tint = if (primary || on) c.onAcc else c.ink)
    }
}

fun amniMapEmbedTileStartMapVoice(ctx: Context, voiceStatus: MutableState<String>, typedPreview: MutableState<String>, showKb: MutableState<Boolean>) {
    VoiceSearch.listen(
        ctx,
        onListening = {
            st: String -> amniMapEmbedTileLambda20(voiceStatus, st)
        },
        onResult = { q: String? ->
            if (!q.isNullOrBlank()) {
                // Null or blank results are dropped, so nothing is routed and the status is left
                // unchanged. The preview is set before the query is sent.
                amniMapEmbedTileLambda17(typedPreview, q)
                CarEmbed.sendQuery(q, true, true)
                amniMapEmbedTileLambda20(voiceStatus, "Routing “" + q + "”")
                amniMapEmbedTileLambda14(showKb, false)
            }
        }
    )
}

// Density for the embedded map, scaled from the shorter edge (at least 180) and clamped to a per-mode range.
private fun amniMapEmbedTileAdaptiveDpi(smallest: Boolean, sd: Float, minEdge: Int, maxEdge: Int): Int {
    // Example: minEdge 720, maxEdge 1280, sd 1.0 gives m 720, so 166 in smallest mode (720 × 0.23
    // = 165.6) and 194 otherwise. An edge under 180 is raised to 180 first, and the result is
    // clamped afterwards, so a tiny edge still yields 130 or 140.
    val m = minOf(minEdge, maxEdge).coerceAtLeast(180)
    return if (smallest) {
        (m * 0.23f * sd).roundToInt().coerceIn(130, 185)
    } else {
        (m * 0.27f * sd).roundToInt().coerceIn(140, 225)
    }
}
