/*
 * Disposal result that clears the host's active keyboard only if that keyboard still has this
 * spec's id, so a keyboard bound later by another spec is left in place.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.DisposableEffectResult

class BindDashKeyboardDisposable(private val host: DashKeyboardHost, private val spec: DashKeyboardSpec) :
    DisposableEffectResult {
    override fun dispose() { if (host.active?.id == spec.id) host.active = null }
}
