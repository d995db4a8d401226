package com.lordavex.drive.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/** Stops voice search when the dashboard leaves composition. */
internal object DashboardDisposeEffect : (DisposableEffectScope) -> DisposableEffectResult {
    /**
     * The scope is unused; each call returns a new disposable that stops voice search.
     */
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        return DashboardVoiceSearchDisposable()
    }
}
