/*
 * Effect body that registers nothing on start and returns a result whose dispose resets the media
 * tile's keyboard and area state.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal object EmbeddedAppMediaTileEffect : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult = EmbeddedAppMediaTileDisposable()
}
