/*
 * Merges position fixes from the Google fused client, the platform LocationManager providers and
 * car-injected coordinates into one StateFlow, routing every fix through accept(). accept() drops
 * near-zero or NaN points and lets a LocationManager fix through while fused data is fresh only if
 * it is clearly more accurate. It holds the previous position when movement looks like jitter and
 * fills in missing speed and bearing from the previous fix. Each published location is also
 * forwarded with CarEmbed.sendLocation. start() seeds from last-known fixes and subscribes once,
 * and stop() clears that so a later start() subscribes again.
 */
package com.lordavex.drive.map

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import com.lordavex.drive.launcher.CarEmbed
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.math.max

/**
 * GPS service — FusedLocationProvider + LocationManager dual start, jump + jitter filter.
 *
 * Jitter-balance tweaks kept tight:
 *   • Detect real movement (speed ≥0.75 m/s, dist ≥ 2.5 m). While idle, keep the previous
 *     position and only refresh its time, speed and accuracy.
 *   • Never over-snap when genuinely moving — we want smooth movement indication.
 */
class LocationTracker(context: Context) {

    companion object {
        private const val TAG = "Amni.Loc"

        /**
         * True if either fine or coarse location is granted; start() skips all phone providers
         * when this is false.
         */
        fun hasLocationPermission(ctx: Context): Boolean =
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
    }

    private val app = context.applicationContext
    private val _location = MutableStateFlow<Location?>(null)
    val location: StateFlow<Location?> = _location

    /**
     * True when the Play services package is installed; it gates every fusedClient call and the
     * fused-freshness rule in accept().
     */
    private val hasGms = runCatching {
        app.packageManager.getPackageInfo("com.google.android.gms", 0)
    }.isSuccess
    private val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val fusedClient by lazy { LocationServices.getFusedLocationProviderClient(app) }
    /**
     * elapsedRealtime of the last fix accepted as fused, including car fixes; accept() compares it
     * against its 4.5 s and 15 s windows.
     */
    @Volatile private var lastFusedAtMs: Long = 0L

    /**
     * Feeds a position reported by the car into the same filter as the phone fixes.
     * Missing or invalid accuracy falls back to 6 m; invalid speed and bearing are dropped.
     */
    fun injectCarLocation(
        lat: Double,
        lon: Double,
        accuracyM: Float? = null,
        speedMps: Float? = null,
        bearingDeg: Float? = null,
        altitudeM: Double? = null,
    ) {
        if (lat !in -90.0..90.0 || lon !in -180.0..180.0) return
        // Rejects points within 1e-5 degrees of 0,0 on both axes, about a metre, which accept()
        // also discards.
        if (kotlin.math.abs(lat) < 1e-5 && kotlin.math.abs(lon) < 1e-5) return
        val loc = Location("car-aap")
        loc.latitude = lat
        loc.longitude = lon
        loc.time = System.currentTimeMillis()
        loc.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        loc.accuracy = if (accuracyM != null && accuracyM > 0f) accuracyM else 6f
        if (speedMps != null && speedMps >= 0f) loc.speed = speedMps
        if (bearingDeg != null && bearingDeg in 0f..360f) loc.bearing = bearingDeg
        if (altitudeM != null) loc.altitude = altitudeM
        // Car fixes count as fused, so they refresh lastFusedAtMs and make less accurate
        // LocationManager fixes be dropped for 4.5 s.
        accept(loc, fromFused = true)
    }

    // Fused path; the LocationManager listener runs alongside it.
    private val fusedCallback = object : LocationCallback() {
        override fun onLocationResult(r: LocationResult) {
            // Only the newest location of a batched result is used.
            r.lastLocation?.let { accept(it, fromFused = true) }
        }
    }

    private val lmListener = object : LocationListener {
        override fun onLocationChanged(l: Location) = accept(l, fromFused = false)
        @Suppress("DEPRECATION") override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}
        override fun onProviderEnabled(p: String) {}
        override fun onProviderDisabled(p: String) {}
    }

    private fun accept(raw: Location, fromFused: Boolean) {
        if (raw.latitude.isNaN() || raw.longitude.isNaN()) return
        if (kotlin.math.abs(raw.latitude) < 1e-5 && kotlin.math.abs(raw.longitude) < 1e-5) return
        val now = SystemClock.elapsedRealtime()
        if (fromFused) {
            lastFusedAtMs = now
        } else if (hasGms && (now - lastFusedAtMs) < 4500L) {
            // While fused is fresh, only take a LocationManager fix that is clearly more accurate
            val cur = _location.value
            // Example: current accuracy 10 m gives a limit of 8.5 m, so a 9 m fix is dropped and
            // an 8 m fix passes; with no current fix it always passes.
            if (cur != null && (!raw.hasAccuracy() || raw.accuracy >= cur.accuracy * 0.85f)) return
        }
        val prev = _location.value
        // The first fix is copied and published without any jump or jitter filtering.
        if (prev == null) {
            val first = Location(raw)
            _location.value = first
            CarEmbed.sendLocation(first)
            Log.i(TAG, "first fix provider=${first.provider} acc=${first.accuracy}m")
            return
        }

        // Missing or zero accuracy counts as 15 m for the rules below.
        val curAcc  = if (raw.hasAccuracy() && raw.accuracy > 0f) raw.accuracy else 15f
        val prevAcc = if (prev.hasAccuracy() && prev.accuracy > 0f) prev.accuracy else 15f

        // Drop a poor fix while the current one is good and a fused fix arrived recently
        if (curAcc > 60f && prevAcc <= 25f && (now - lastFusedAtMs) < 15_000L) return

        // Wall-clock gap clamped to 0.25–15 s so equal or out-of-order timestamps cannot divide by
        // zero; a 0 ms gap becomes 0.25 s.
        val dt = ((raw.time - prev.time) / 1000f).coerceIn(0.25f, 15f)
        val dist = prev.distanceTo(raw)
        val impliedMps = dist / dt
        val gpsSpeed = if (raw.hasSpeed()) raw.speed else -1f

        // Example: 5 m accuracy gives 2.5 m, 12 m gives 4.2 m, and 40 m gives 14 m, capped at 7.5
        // m.
        val jitterFloor = max(2.5f, curAcc * 0.35f).coerceAtMost(7.5f)

        // Idle only when all three hold; e.g. at 10 m accuracy a 3 m step in 1 s is under the 3.5
        // m floor but implies 3 m/s, so it counts as movement.
        val looksIdle =
            (gpsSpeed < 0f || gpsSpeed < 0.75f) && impliedMps < 1.1f && dist < jitterFloor

        val dest: Location
        if (looksIdle) {
            // Keeps the previous coordinates and bearing, takes the new time, zeroes speed and
            // only ever improves accuracy.
            dest = Location(prev).apply {
                time = raw.time
                speed = 0f
                if (curAcc < prevAcc) accuracy = curAcc
            }
            _location.value = dest
            CarEmbed.sendLocation(dest)
            return
        }

        dest = Location(raw)
        // Implied speed is filled in only from 0.8 m/s up, so slow drift is not reported as
        // motion.
        if (!dest.hasSpeed() && impliedMps >= 0.8f) dest.speed = impliedMps

        // A reported bearing is trusted when it is nonzero and either the speed is outside 0–1.1
        // m/s (including no speed at all) or the step is under 2.5 m.
        val gpsBearingSane =
            dest.hasBearing() && dest.bearing != 0f &&
                (gpsSpeed !in 0f..1.1f || dist < 2.5f)

        if (!gpsBearingSane && dist >= 2.5f) {
            // bearingTo returns −180..180, so it is shifted into 0..360; e.g. −90 becomes 270.
            dest.bearing = ((prev.bearingTo(dest) % 360f) + 360f) % 360f
        } else if (!dest.hasBearing() && prev.hasBearing()) {
            // For short steps with no bearing, the previous heading is carried forward.
            dest.bearing = prev.bearing
        }
        _location.value = dest
        CarEmbed.sendLocation(dest)
    }

    /**
     * Guards against adding the same subscriptions twice; only stop() resets it.
     */
    @Volatile private var started = false

    @SuppressLint("MissingPermission")
    fun start() {
        if (!hasLocationPermission(app)) {
            // Without permission only the car's GPS feed is used.
            Log.w(
                TAG,
                "start() skipped phone GPS — location permission not granted yet (car AAP GPS still active)",
            )
            return
        }
        // Any exception in seeding or subscribing is logged instead of thrown.
        runCatching {
            // Seed from the newest last-known fix across providers
            val providers = mutableListOf(
                LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER,
                LocationManager.PASSIVE_PROVIDER,
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                providers += LocationManager.FUSED_PROVIDER
            }
            // Takes the newest last-known fix by time across providers, used only if nothing is
            // published yet; it goes in as non-fused.
            providers.mapNotNull {
                runCatching { lm.getLastKnownLocation(it) }.getOrNull()
            }.maxByOrNull { it.time }?.let { if (_location.value == null) accept(it, fromFused = false) }

            // Fused last fix + a fresh high-accuracy reading
            if (hasGms) {
                // The cached fused fix seeds only an empty state, while the fresh high-accuracy
                // reading below is always offered to accept().
                fusedClient.lastLocation.addOnSuccessListener { loc ->
                    if (loc != null && _location.value == null) accept(loc, fromFused = true)
                }
                fusedClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
                    .addOnSuccessListener { loc -> if (loc != null) accept(loc, fromFused = true) }
            }

            // Seeding above runs on every start(), but subscriptions are added only once per
            // start/stop cycle.
            if (!started) {
                if (hasGms) {
                    // Asks for a fix about every second, at most every 500 ms, with no distance
                    // threshold.
                    val req = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000L)
                        .setMinUpdateIntervalMillis(500L)
                        .setMinUpdateDistanceMeters(0f)
                        .setWaitForAccurateLocation(false)
                        .build()
                    fusedClient.requestLocationUpdates(req, fusedCallback, Looper.getMainLooper())
                }
                // LocationManager GPS + Network + Fused (API 31+) — parallel subscription
                if (runCatching { lm.isProviderEnabled(LocationManager.GPS_PROVIDER) }.getOrDefault(false)) {
                    runCatching { lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, lmListener, Looper.getMainLooper()) }
                }
                if (runCatching { lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) }.getOrDefault(false)) {
                    runCatching { lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000L, 0f, lmListener, Looper.getMainLooper()) }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    runCatching { lm.isProviderEnabled(LocationManager.FUSED_PROVIDER) }.getOrDefault(false)) {
                    runCatching { lm.requestLocationUpdates(LocationManager.FUSED_PROVIDER, 1000L, 0f, lmListener, Looper.getMainLooper()) }
                }
                started = true
            }
        }.onFailure { Log.w(TAG, "start err: ${it.message}") }
    }

    /**
     * Each removal is wrapped separately so one failure does not skip the other; the last
     * published location is kept.
     */
    fun stop() {
        started = false
        runCatching { if (hasGms) fusedClient.removeLocationUpdates(fusedCallback) }
        runCatching { lm.removeUpdates(lmListener) }
    }
}
