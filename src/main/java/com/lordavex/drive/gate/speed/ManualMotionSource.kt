package com.lordavex.drive.gate.speed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map

/**
 * A manual/test motion source. Useful for the emulator demo, for unit tests,
 * and as a "developer override" when you explicitly want to set the state
 * (e.g. from a debug menu).
 *
 * It emits whatever you push via [setParked] — it does NOT try
 * to infer anything itself. That keeps it predictable for demos.
 */
class ManualMotionSource : MotionSource {

    override val id: String = "manual"

    /**
     * This starts false, so a new collector first gets a null-speed sample, which the classifier
     * reads as UNKNOWN.
     */
    private val parked = MutableStateFlow(false)

    /** Force the "parked" signal on/off. */
    fun setParked(value: Boolean) {
        // StateFlow ignores a value equal to the current one, so repeating a value emits no new
        // sample.
        parked.value = value
    }

    override fun samples(): Flow<MotionSample> = parked.map { isParked ->
        MotionSample(
            speedMps = if (isParked) 0.0f else null,
            accuracyMps = 0.0f,
            gearParked = if (isParked) true else null,
            ts = System.currentTimeMillis(),
        )
    }
}
