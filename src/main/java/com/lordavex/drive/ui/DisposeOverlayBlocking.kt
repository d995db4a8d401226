/*
 * Disposable-effect body whose cleanup clears the car embed's overlay-blocking flag, so the flag
 * is reset when the composable leaves.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import com.lordavex.drive.launcher.CarEmbed

internal object DisposeOverlayBlocking : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        return scope.onDispose { CarEmbed.overlayBlocking = false }
    }
}
