/*
 * Tears down a media tile's connection when its DisposableEffect leaves composition. It
 * unregisters the controller callback and disconnects the browser, then clears ctrl and browser so
 * the UI stops using them.
 */
package com.lordavex.drive.media

import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

internal class NativeMediaAppTileDisposable(
    private val scope: DisposableEffectScope,
    private val cRef: Ref.ObjectRef<MediaControllerCompat?>,
    private val mcCb: MediaControllerCallback,
    private val bRef: Ref.ObjectRef<MediaBrowserCompat?>,
    private val ctrl: MutableState<MediaControllerCompat?>,
    private val browser: MutableState<MediaBrowserCompat?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Each teardown call runs in its own runCatching, so a failed unregister still lets the
        // disconnect and state reset happen.
        runCatching { cRef.element?.unregisterCallback(mcCb) }
        runCatching { bRef.element?.disconnect() }
        ctrl.value = null
        browser.value = null
    }
}
