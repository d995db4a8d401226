/*
 * Builds an opaque TextureView for the given context and attaches a MediaSurfaceTextureListener,
 * so the shared surface state follows that view's texture.
 */
package com.lordavex.drive.ui

import android.content.Context
import android.view.Surface
import android.view.TextureView
import androidx.compose.runtime.MutableState

internal class MediaTextureViewFactory(
    private val surfaceInfo: MutableState<Triple<Surface, Int, Int>?>,
    private val fallbackDpi: Int
) : (Context) -> TextureView {
    override fun invoke(context: Context) = TextureView(context).apply {
        isOpaque = true
        // Each view gets its own listener, which receives the fallback dpi passed to CarApps when
        // the surface is torn down.
        surfaceTextureListener = MediaSurfaceTextureListener(
            surfaceInfo, context, fallbackDpi
        )
    }
}
