/*
 * Keeps a shared state holding the current Surface with its width and height in step with a
 * TextureView's SurfaceTexture lifecycle. A Surface is wrapped when the texture becomes available,
 * reused when the size changes, and released when the texture is destroyed. On destruction the
 * state is cleared, and CarApps and CarMirror are given a null surface.
 */
package com.lordavex.drive.ui

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import androidx.compose.runtime.MutableState
import com.lordavex.drive.launcher.CarApps
import com.lordavex.drive.launcher.CarMirror

class MediaSurfaceTextureListener internal constructor(
    private val surfaceInfo: MutableState<Triple<Surface, Int, Int>?>,
    private val context: Context,
    private val fallbackDpi: Int
) : TextureView.SurfaceTextureListener {
    /**
     * The Surface this listener creates and releases; null before the texture is available and
     * after it is destroyed.
     */
    private var surf: Surface? = null
    override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
        // Releases any earlier Surface before wrapping the new texture.
        surf?.release()
        surf = Surface(st)
        surfaceInfo.value = Triple(surf!!, w, h)
    }
    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {
        // Wraps the texture only when no Surface exists yet; otherwise the existing one is kept
        // and only the size is updated.
        if (surf == null) surf = Surface(st)
        surfaceInfo.value = Triple(surf!!, w, h)
    }
    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
        surfaceInfo.value = null
        CarApps.surface(context, "media", null, 0, 0, fallbackDpi)
        CarMirror.surface(null, 0, 0)
        surf?.release(); surf = null
        // Returning true tells the TextureView to release the SurfaceTexture itself.
        return true
    }
    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
}
