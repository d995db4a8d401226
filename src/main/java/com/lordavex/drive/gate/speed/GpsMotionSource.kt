package com.lordavex.drive.gate.speed

import android.content.Context
import android.os.Looper
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * GPS/fused-location motion source. Emits [MotionSample] from location updates.
 * Requires location permission; if denied, the Flow simply emits nothing and the
 * classifier stays in UNKNOWN rather than crashing.
 *
 * Intentionally lightweight: the heavy lifting (state machine, debounce) lives
 * in [MotionClassifier]. This class only adapts Android APIs to a Flow.
 */
class GpsMotionSource(
    private val context: Context,
    private val intervalMs: Long = 1_000L,
) : MotionSource {

    override val id: String = "gps"

    /**
     * Each collection of this cold flow registers its own location callback, and cancelling the
     * collector removes that callback.
     */
    override fun samples(): Flow<MotionSample> = callbackFlow {
        val client = LocationServices.getFusedLocationProviderClient(context)

        // Setting the minimum interval equal to the interval keeps updates from arriving faster
        // than intervalMs.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, intervalMs)
            .setMinUpdateIntervalMillis(intervalMs)
            .build()

        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // Only the newest fix in a batch is used; a result without a location emits
                // nothing.
                val loc = result.lastLocation ?: return
                // A null speed makes the classifier treat the sample as having no signal.
                val speed = if (loc.hasSpeed()) loc.speed else null
                val accuracy = if (loc.hasSpeedAccuracy()) loc.speedAccuracyMetersPerSecond else null
                // trySend never suspends the main-looper callback; if the buffer is full or the
                // channel is closed, the sample is dropped.
                trySend(
                    MotionSample(
                        speedMps = speed,
                        accuracyMps = accuracy,
                        gearParked = null,
                        ts = System.currentTimeMillis(),
                    )
                )
            }
        }

        // If permission is missing this throws; the failure is ignored and the flow emits nothing.
        try {
            client.requestLocationUpdates(request, callback, Looper.getMainLooper())
        } catch (t: Throwable) {
            // Defensive: never crash the host app over a sensor.
        }

        // awaitClose keeps the producer alive until the collector cancels; callbackFlow requires
        // it.
        awaitClose {
            client.removeLocationUpdates(callback)
        }
    }
}
