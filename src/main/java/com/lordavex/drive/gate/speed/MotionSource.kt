package com.lordavex.drive.gate.speed

import kotlinx.coroutines.flow.Flow

/**
 * Contract every motion source must honour.
 */
interface MotionSource {
    val id: String
    /**
     * Fields a source cannot report arrive as null; only ts is always set.
     */
    fun samples(): Flow<MotionSample>
}
