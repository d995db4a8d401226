/*
 * A Compose disposable-effect callback whose dispose step shuts down the given voice guide when
 * the effect leaves composition.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.lordavex.drive.map.VoiceGuide

internal class DisposeVoiceEffect(private val voice: VoiceGuide) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope) = object : DisposableEffectResult { override fun dispose() { voice.shutdown() } }
}
