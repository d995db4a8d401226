/*
 * Starts a tile prefetch for the camera's basemap and position, and reports it through two Compose
 * states: a saving flag and a progress string.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState
import com.lordavex.drive.map.MapCamera
import com.lordavex.drive.map.TileStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Offline storage — prefetches tiles around the current camera position for the current basemap.
// `prefetch(onProgress)` maps directly onto `saving` / `progress` state.
internal class LayersPanelSave(
    private val scope: CoroutineScope,
    private val savingDelegate: MutableState<Boolean>,
    private val progressDelegate: MutableState<String>,
    private val tiles: TileStore,
    private val camera: MapCamera,
) : Function0<Unit> {
    override fun invoke() {
        val base = savingDelegate.value
        // A tap while saving is already true does nothing, so only one prefetch runs at a time.
        if (!base) {
            savingDelegate.value = true
            progressDelegate.value = ""
            scope.launch {
                tiles.prefetch(
                        camera.basemap, camera.lat, camera.lon, { d, t ->
                            progressDelegate.value = "$d/$t"
                        })
                // Runs after prefetch returns; clearing the flag lets the next tap start a new
                // save.
                savingDelegate.value = false
                progressDelegate.value = "SAVED ✓"
            }
        }
    }
}
