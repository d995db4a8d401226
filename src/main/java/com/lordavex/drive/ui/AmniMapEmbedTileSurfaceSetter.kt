/*
 * Callback that stores the latest surface triple, or null, in shared Compose state, so anything
 * reading that state recomposes when it changes.
 */
package com.lordavex.drive.ui

import android.view.Surface
import androidx.compose.runtime.MutableState

internal class AmniMapEmbedTileSurfaceSetter(private val surfaceInfo: MutableState<Triple<Surface, Int, Int>?>) :
    (Triple<Surface, Int, Int>?) -> Unit {
    override fun invoke(info: Triple<Surface, Int, Int>?) {
        surfaceInfo.value = info
    }
}
