package com.lordavex.drive.ui

import android.content.Context
import android.content.Intent
import android.view.Surface
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lordavex.drive.AmniDriveApp
import com.lordavex.drive.media.MediaBrowserHub
import com.lordavex.drive.media.MediaSessionBridge
import com.lordavex.drive.update.OtaUpdater
import com.lordavex.drive.voice.VoiceSearch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// DashKit — shared building blocks for dashboard panels. dashPanel() gives a framed panel;
// DashButton is a flat button. Both take their shape from LocalDashLook so a theme can reshape them.

/**
 * Builds the [LocalDashLook] from the user's [UiTheme] and applies the type scale as a
 * [LocalDensity] override, so font/tile-size adjustments scale the wrapped content as a whole.
 */
@Composable
fun ProvideDashLook(content: @Composable () -> Unit) {
    // Falls back to a default UiTheme() until the theme store emits its first value.
    val theme = (LocalContext.current.applicationContext as AmniDriveApp)
        .themeStore.theme.collectAsStateWithLifecycle(initialValue = UiTheme()).value
    // Palette derived from the current theme.
    val palette = rememberPalette(theme)
    val look = DashLook(palette, theme)
    val density = LocalDensity.current
    // tileScale is clamped to 0..2 before indexing, so an out-of-range value uses the nearest end.
    // For example, tileScale 2 with theme.fontScale 1.1 and a system fontScale of 1.0 gives 1.0 ×
    // 1.1 × 1.17 ≈ 1.29.
    val scale = listOf(0.90f, 1f, 1.17f)[theme.tileScale.coerceIn(0, 2)]
    // Only fontScale is multiplied and density.density is passed through, so sp sizes grow or
    // shrink while dp sizes stay the same.
    CompositionLocalProvider(
        LocalDashLook provides look,
        LocalDensity provides Density(density.density, density.fontScale * theme.fontScale * scale),
        content = content,
    )
}

/**
 * Frames a panel: clipped (the sharp/round edge), filled, and hairline-bordered —
 * 1dp normally, 2dp with the hot accent when [accent] marks a highlighted widget.
 */
fun Modifier.dashPanel(accent: Boolean = false, shape: Shape? = null): Modifier = composed {
    val dl = LocalDashLook.current
    // An explicit shape wins over the look's shape. The clip, fill and border all use the same
    // shape so they line up.
    val sh = shape ?: dl.shape
    this
        .clip(sh)
        .background(Dash.panel)
        .border(if (accent) 2.dp else 1.dp, if (accent) dl.p.acc else Dash.edge, sh)
}

/**
 * A flat dash button. [primary] = the gold call-to-action; otherwise a soft outlined
 * button for secondary actions. [enabled] = off (no taps, muted label). [icon] draws a
 * glyph above the label.
 */
@Composable
fun DashButton(
    label: String,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    enabled: Boolean = true,
    icon: ImageVector? = null,
    tag: String = label,
    onClick: () -> Unit,
) {
    // primary is checked before enabled, so a disabled primary button keeps the Dash.bg label. The
    // muted colour applies only to disabled non-primary buttons.
    val textColor = when {
        primary -> Dash.bg
        enabled -> Dash.ink
        else -> Dash.soft.copy(alpha = 0.5f)
    }
    // Flat, soft-outlined. The label is always one line — if it can't fit it ends with "…".
    val shape = LocalDashLook.current.shape
    val container = if (primary) Dash.gold else Dash.panel
    Box(
        // The minimum height follows the look's touch target.
        modifier = modifier
            .heightIn(min = LocalDashLook.current.target)
            .clip(shape)
            .background(container)
            .border(1.dp, if (primary) Dash.goldDeep else Dash.edge, shape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .testTag(tag)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Explicit column so the icon sits above the label, not beside it; either works alone.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The label doubles as the icon's content description. An icon-only button (empty
            // label) gets the larger 28dp glyph.
            if (icon != null) {
                Icon(icon, label, tint = textColor,
                     modifier = Modifier.size(if (label.isEmpty()) 28.dp else 24.dp))
            }
            // An empty label emits no Text, so the 4dp spacing is not added under the icon.
            if (label.isNotEmpty()) Text(
                label,
                color = textColor,
                fontFamily = Dash.sans,
                fontWeight = FontWeight.SemiBold,
                fontSize = 15.sp,                     // uniform across every button
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Opens Amni-Map if it is installed. Otherwise tries to install the bundled copy; if that
 * fails, tells the user and opens the updates tab in settings.
 */
fun openOrInstallAmniMap(ctx: Context, scope: CoroutineScope) {
    // Null when the package is missing or has no launchable activity. Either case goes to the
    // install path.
    val launch = ctx.packageManager.getLaunchIntentForPackage("com.amniscient.map")
    if (launch != null) {
        // NEW_TASK is needed because ctx may not be an Activity. Any start failure is swallowed
        // here.
        runCatching { ctx.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    } else {
        // The install runs in the caller's scope. If that scope is cancelled first, no toast or
        // settings screen appears.
        scope.launch {
            val ok = OtaUpdater.installBundledAmniMap(ctx)
            if (!ok) {
                Toast.makeText(
                    ctx,
                    "Amni-Map isn't installed yet. Get it from Amni Apps.",
                    Toast.LENGTH_LONG,
                ).show()
                // If settings can't be opened, the toast is the only feedback.
                runCatching {
                    ctx.startActivity(
                        Intent(ctx, SettingsActivity::class.java)
                            .putExtra("amni_settings_tab", "UPDATES")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
            }
        }
    }
}

/** Push-to-talk → play what was said. Reports the listening state, then null once a result arrives. */
fun voicePlay(ctx: Context, onState: (String?) -> Unit) {
    VoiceSearch.listen(
        ctx,
        onStatus = { onState(it) },
        onResult = { said ->
            onState(null)
            if (!said.isNullOrBlank()) {
                // With nothing playing, the query goes to the Spotify package. A null or blank
                // result only clears the state.
                val pkg = MediaSessionBridge.nowPlaying.value?.pkg ?: "com.spotify.music"
                MediaBrowserHub.wakeAndPlay(ctx, pkg, said)
            }
        },
    )
}

