/*
 * Polls the car property manager once per interval and turns speed, parking brake and gear
 * readings into MotionSample values. samples() is a cold flow: each collection connects, gets the
 * property manager, then loops until cancelled, and the finally block disconnects on cancellation
 * or error. Each property read is separate and yields null on any failure, so one missing property
 * does not stop the loop. isAvailable() checks only that the Car class can be loaded, not that a
 * connection will succeed.
 */
package com.lordavex.drive.gate.speed

import android.content.Context
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlin.math.abs

/**
 * Reads vehicle speed, parking brake and gear through android.car.Car. The connection is
 * **attempted** by reflection (no compile dependency on the android.car SDK); if it fails,
 * the flow completes without emitting anything.
 */
class CarPropertyMotionSource(
    private val context: Context,
    private val intervalMs: Long = 1000L,
) : MotionSource {

    override val id = "car"

    override fun samples(): Flow<MotionSample> = flow {
        // A failed connect ends the flow before anything is open, so there is nothing to
        // disconnect.
        val car = try { connect() } catch (t: Throwable) { return@flow }
        // The car is already connected at this point, so it is released before returning.
        val mgr = try { carManager(car) } catch (t: Throwable) { disconnect(car); return@flow }
        try { while (true) {
            // Speed is taken as a magnitude, so a negative reading still counts as motion.
            val speedMs = readFloat(mgr, PERF_VEHICLE_SPEED)?.let { abs(it) }
            val brake = readBool(mgr, PARKING_BRAKE_ON)
            val gear = readInt(mgr, GEAR_SELECTION)
            // Either signal alone marks the car parked; a null brake or gear reading never counts
            // as parked.
            val park = brake == true || gear == GEAR_PARK
            // gearParked is null only when neither park signal holds and speed is unknown; for
            // example, brake off, gear unreadable and speed 2.0 give false.
            emit(MotionSample(
                speedMps = speedMs,
                accuracyMps = null, // no accuracy reading on this path
                gearParked = if (park) true else if (speedMs != null) false else null,
                ts = System.currentTimeMillis(),
            ))
            delay(intervalMs)
        } } finally { disconnect(car) }
    }

    /** Connect android.car.Car via reflection; throws if unavailable. */
    private fun connect(): Any {
        val carCls = Class.forName("android.car.Car")
        val createCar = carCls.getMethod("createCar", Context::class.java)
        return createCar.invoke(null, context)!!
    }

    private fun carManager(car: Any): Any =
        car.javaClass.getMethod("getCarManager", String::class.java).invoke(car, "property")!!

    private fun disconnect(car: Any) {
        try { car.javaClass.getMethod("disconnect").invoke(car) } catch (t: Throwable) { }
    }

    /**
     * A null result from invoke fails the cast and is caught, so it also becomes null.
     */
    private fun readFloat(mgr: Any, id: Int): Float? = try {
        mgr.javaClass.getMethod("getFloatProperty", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
            .invoke(mgr, id, 0) as Float
    } catch (t: Throwable) { null }

    private fun readInt(mgr: Any, id: Int): Int? = try {
        mgr.javaClass.getMethod("getIntProperty", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
            .invoke(mgr, id, 0) as Int
    } catch (t: Throwable) { null }

    private fun readBool(mgr: Any, id: Int): Boolean? = try {
        mgr.javaClass.getMethod("getBooleanProperty", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
            .invoke(mgr, id, 0) as Boolean
    } catch (t: Throwable) { null }

    companion object {
        // Numeric android.car.VehiclePropertyIds and the park gear value
        const val PERF_VEHICLE_SPEED = 291504647
        const val PARKING_BRAKE_ON = 287310850
        const val GEAR_SELECTION = 289408000
        const val GEAR_PARK = 4

        /**
         * Loading the class proves only that the library is present; samples() may still end
         * without emitting.
         */
        fun isAvailable(): Boolean =
            try { Class.forName("android.car.Car"); true } catch (t: Throwable) { false }
    }
}
