/*
 * Click handler that toggles the driver gate based on the effective state, which is on only when
 * the driver and master gates are both enabled.
 */
package com.lordavex.drive.aa

import android.util.Log
import androidx.compose.runtime.State
import com.lordavex.drive.DriveController
import com.lordavex.drive.config.DriveConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class GateToggle(
    private val scope: CoroutineScope,
    private val cfgState: State<DriveConfig>,
    private val controller: DriveController,
) : () -> Unit {
    override fun invoke() {
        val eff = cfgState.value.driverGateEnabled && cfgState.value.masterGateEnabled
        Log.i("Amni.Gate", "toggle eff=$eff driver=${cfgState.value.driverGateEnabled} master=${cfgState.value.masterGateEnabled}")
        // Driver on and master off give eff false, so the driver gate is set true.
        scope.launch { controller.setDriverGate(!eff) }
    }
}
