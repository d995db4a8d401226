package com.lordavex.drive.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.CloseFullscreen
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.Keyboard
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.OpenInFull
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each optional control appears only when its callback or state is non-null, and the controls run
 * left to right in the order written. Close is always shown.
 */
@Composable
fun CarTileHeader(
    title: String,
    onBack: (() -> Unit)?,
    /** When set, tapping the title opens the app picker; a chevron appears so the title reads as a control. */
    onTitle: (() -> Unit)?,
    kbOn: Boolean? = null,
    onKb: () -> Unit = {},
    /** Icon for the keyboard toggle. */
    kbIcon: ImageVector = Icons.Rounded.Keyboard,
    voiceOn: Boolean? = null,
    onVoice: () -> Unit = {},
    onSignIn: (() -> Unit)? = null,
    isExpanded: Boolean = false,
    onToggleExpand: (() -> Unit)? = null,
    onClose: () -> Unit,
) {
    val x = LocalAmni.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(51.dp)
            .padding(horizontal = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        if (onBack != null)
            CarIconButton(Icons.Rounded.ChevronLeft, "Back", iconSize = 27.dp, onClick = onBack)
        // Tapping the title switches apps when onTitle is set.
        val titleMod = Modifier
            .weight(1f)
            .clip(RoundedCornerShape(10.dp))
            .then(if (onTitle != null) Modifier.clickable { onTitle() } else Modifier)
        // The clip sits before clickable and the padding goes on this inner Row, so the tap area
        // and its ripple cover the padded title with rounded corners.
        Row(
            modifier = titleMod.padding(horizontal = 7.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weighting the text keeps room for the chevron: a long title ellipsizes on one line
            // instead of pushing the chevron out.
            Text(
                title, modifier = Modifier.weight(1f), color = x.ink, fontSize = 16.sp,
                fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            if (onTitle != null)
                Icon(
                    Icons.Rounded.ExpandMore, contentDescription = "Change app",
                    tint = x.soft, modifier = Modifier.size(21.dp),
                )
        }
        // A null state hides the keyboard or voice toggle.
        if (kbOn != null)
            CarIconButton(kbIcon, "Type", active = kbOn, onClick = onKb)
        if (voiceOn != null)
            CarIconButton(Icons.Rounded.Mic, "Voice", active = voiceOn, onClick = onVoice)
        // Sign in takes no state, only its callback, so it is never shown as active.
        if (onSignIn != null)
            CarIconButton(Icons.Rounded.Key, "Sign in", onClick = onSignIn)
        // Toggle between normal and expanded (fullscreen) view.
        if (onToggleExpand != null)
            // The icon, label and active state all follow isExpanded, so the button shows the
            // action a tap will take.
            CarIconButton(
                if (isExpanded) Icons.Rounded.CloseFullscreen else Icons.Rounded.OpenInFull,
                if (isExpanded) "Shrink" else "Expand",
                active = isExpanded,
                iconSize = 21.dp,
                onClick = onToggleExpand,
            )
        // Close has no null case, so a header always offers a way out.
        CarIconButton(Icons.Rounded.Close, "Close", onClick = onClose)
    }
}
