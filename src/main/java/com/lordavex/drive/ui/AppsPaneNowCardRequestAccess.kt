/*
 * Click handler that calls MediaSessionBridge.requestAccess with the stored Context, then
 * increments the shared tick state.
 */
package com.lordavex.drive.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lordavex.drive.media.MediaSessionBridge

internal class AppsPaneNowCardRequestAccess(
    private val ctx: Context,
    private val tick: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        MediaSessionBridge.requestAccess(ctx)
        // Bump the tick state so its readers recompose
        tick.value += 1
    }
}
