package com.lordavex.drive.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordavex.drive.launcher.AppEntry

// Oval "capsule" row: launcher icon in a circle + label + category sub-line
// + a "→" badge (a lock while gated).
@Composable
private fun StadiumCapsuleAppRow(
    app: AppEntry,
    gated: Boolean,
    signedAudio: Boolean,
    onClick: () -> Unit,
) {
    val p = LocalAmni.current
    val icon = rememberAppIcon(app.packageName)
    // A 999dp radius is larger than half of any height this row uses, so Compose clamps it to half
    // the height (29dp at 58dp tall), which gives round stadium ends.
    val shape = RoundedCornerShape(999.dp)

    // The shadow comes before the clip so it is drawn outside the shape. The click comes after the
    // clip so the ripple stays inside the capsule. The padding comes after the click so the whole
    // row, padding included, is tappable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(58.dp)
            .shadow(5.dp, shape)
            .clip(shape)
            .background(Brush.horizontalGradient(listOf(p.panel2, p.panel)), shape)
            .border(
                1.2.dp,
                when {
                    // The gated check comes first, so a row that is both gated and signed-in shows
                    // the error border.
                    gated -> p.err.copy(alpha = .65f)
                    signedAudio -> p.acc.copy(alpha = .65f)
                    else -> p.hairline
                },
                shape,
            )
            .clickable { onClick() }
            .padding(horizontal = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Real launcher icon inside a circle (falls back to a tiny in-palette
        // letter tile only if the icon can't be read).
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(p.panel)
                .border(1.dp, p.hairline, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            if (icon != null) {
                // A 34dp icon in a 44dp circle leaves a 5dp ring of panel colour.
                Image(
                    bitmap = icon,
                    contentDescription = app.label,
                    modifier = Modifier
                        .size(34.dp)
                        .clip(CircleShape),
                )
            } else {
                // For an empty label, take(1) yields "", so the tile is blank rather than
                // throwing.
                Text(
                    app.label.take(1).uppercase(),
                    color = p.acc,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }

        // The weight gives the text all the width not used by the two fixed circles. Single-line
        // ellipsis keeps long labels from pushing the badge off the row.
        Column(Modifier.weight(1f)) {
            Text(
                app.label,
                color = p.ink,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
            Text(
                when {
                    // This uses the same order as the border: the gated text wins over the
                    // signed-in text.
                    gated -> "Gated while moving · rear unlocked"
                    signedAudio -> "✓ Signed in on phone · Audio"
                    else -> app.category.name.lowercase().replaceFirstChar { it.uppercase() }
                },
                color = if (signedAudio) p.acc else p.soft,
                fontSize = 9.5.sp,
                fontFamily = FontFamily.Monospace,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
        }

        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .background(if (gated) p.err.copy(alpha = .16f) else p.accDim),
            contentAlignment = Alignment.Center,
        ) {
            if (gated) {
                Icon(
                    Icons.Rounded.Lock,
                    contentDescription = "gated",
                    tint = p.err,
                    modifier = Modifier.size(14.dp),
                )
            } else {
                Text(
                    "→",
                    color = p.acc,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                )
            }
        }
    }
}
