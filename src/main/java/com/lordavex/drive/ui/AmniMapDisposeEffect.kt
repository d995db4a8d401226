/*
 * Builds a DisposableEffect body whose dispose step clears CarEmbed's tile keyboard blocking flag,
 * then passes null to CarEmbed.area.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.lordavex.drive.launcher.CarEmbed

@Composable
internal fun AmniMapDisposeEffect(): DisposableEffectScope.() -> DisposableEffectResult = { onDispose {
        CarEmbed.tileKeyboardBlocking = false
        CarEmbed.area(null)
    } }
