package com.lordavex.drive.helium

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

/** The `graphicsLayer { ... }` block of the still view: apply the tilt (rotationX), the vertical
 *  squash and the camera distance, and fade the layer by the overlay alpha. */
internal class TiltLayerBlock(
    private val tiltX: Float,
    private val scaleY: Float,
    private val overlayAlpha: State<Float>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) = with(graphicsLayer) {
        rotationX = tiltX
        // The qualified this is needed because the layer property and the field share a name.
        this.scaleY = this@TiltLayerBlock.scaleY
        // Scaled by density so the perspective matches across screens. At density 3 this gives 42.
        cameraDistance = 14f * density
        alpha = overlayAlphaOf(overlayAlpha)
    }
}
