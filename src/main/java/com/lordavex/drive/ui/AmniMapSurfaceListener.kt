/*
 * Wraps the TextureView's SurfaceTexture in one Surface, kept in surf, and reports it with its
 * size through emit, then null once destroyed; each frame update calls frame.
 */
package com.lordavex.drive.ui

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import androidx.compose.runtime.State
import com.lordavex.drive.launcher.CarEmbed

/** Reports the view's Surface with its size once ready and on a size change, and null once destroyed. */
class AmniMapSurfaceListener(
    private val emit: State<(Triple<Surface, Int, Int>?) -> Unit>,
    private val frame: State<() -> Unit>,
) : TextureView.SurfaceTextureListener {
    private var surf: Surface? = null

    override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
        // Releases any earlier Surface first, so a repeated availability event leaves no old one
        // behind.
        surf?.release(); surf = Surface(st); emit.value(Triple(surf!!, w, h))
    }
    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {
        if (surf == null) surf = Surface(st); emit.value(Triple(surf!!, w, h))
    }
    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
        // Emits null before releasing, so listeners drop the Surface first; returning true lets
        // the view release the SurfaceTexture itself.
        emit.value(null); CarEmbed.release(surf); surf?.release(); surf = null; return true
    }
    override fun onSurfaceTextureUpdated(st: SurfaceTexture) = frame.value()
}
