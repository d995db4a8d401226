package com.lordavex.drive

import android.content.Context
import com.lordavex.drive.config.ConfigStore
import com.lordavex.drive.config.DriveConfig
import com.lordavex.drive.display.DisplayRole
import com.lordavex.drive.display.DisplayRouter
import com.lordavex.drive.gate.DriveState
import com.lordavex.drive.gate.GateDecision
import com.lordavex.drive.gate.GateManager
import com.lordavex.drive.gate.GateResolver
import com.lordavex.drive.gate.speed.CarPropertyMotionSource
import com.lordavex.drive.gate.speed.GpsMotionSource
import com.lordavex.drive.gate.speed.ManualMotionSource
import com.lordavex.drive.gate.speed.MotionConfig
import com.lordavex.drive.gate.speed.MotionMonitor
import com.lordavex.drive.gate.speed.MotionSource
import com.lordavex.drive.launcher.AppEntry
import com.lordavex.drive.launcher.AppInventory
import com.lordavex.drive.launcher.AppLauncher
import com.lordavex.drive.launcher.CarApps
import com.lordavex.drive.launcher.CarEmbed
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * One object the UI talks to: config, live state, the manual motion control,
 * an explicit passenger attestation, the rear display, and gated launching.
 * Decisions are delegated to the gate engine.
 */
class DriveController(context: Context, private val store: ConfigStore) {

    private val app = context.applicationContext

    /** Manually driven motion source. */
    val manual = ManualMotionSource()

    /**
     * buildSources() reads app and manual, so both must stay declared above this line or they
     * would still be null when it runs.
     */
    private val sources: List<MotionSource> = buildSources()
    private val monitor = MotionMonitor(sources, MotionConfig())
    private val router = DisplayRouter(app)

    private val _passenger = MutableStateFlow(false)

    /** True once passenger presence was explicitly attested (default false). */
    val passengerConfirmed: StateFlow<Boolean> = _passenger

    fun confirmPassenger() { _passenger.value = true }
    fun clearPassenger() { _passenger.value = false }

    val config: Flow<DriveConfig> = store.config
    val driveState = monitor.state()

    /** Resolved rear passenger Display id, or null if none is resolved. */
    fun rearDisplayId(): Int? = router.rearDisplayId()

    /**
     * Persists the gate on/off to both the driver and the master setting.
     */
    suspend fun setDriverGate(enabled: Boolean) {
        store.setDriver(enabled)
        store.setMaster(enabled)
    }

    /**
     * Launches the entry on the rear passenger Display. Returns false if no rear
     * display is resolved.
     */
    fun launchRear(entry: AppEntry): Boolean {
        // Unlike onLaunch, this skips the gate and ignores autoRouteRearDisplay.
        val rear = rearDisplayId() ?: return false
        launcher.launch(entry, rear)
        return true
    }

    /**
     * Gate a launch centrally. A distracting app goes to the rear passenger role when a
     * rear display is resolved and no surface display is given; otherwise the primary
     * driver role is used. If allowed, the app is opened on the given surface display,
     * or launched on the rear display / default display. Returns the decision.
     */
    fun onLaunch(
        entry: AppEntry,
        cfg: DriveConfig,
        state: DriveState,
        passenger: Boolean,
        surfaceDisplayId: Int? = null
    ): GateDecision {
        // With autoRouteRearDisplay off, rear stays null, so nothing is routed to the rear display
        // even when one is resolved.
        val rear = if (cfg.autoRouteRearDisplay) rearDisplayId() else null
        // A surface display wins over rear routing, so distracting apps opened into the car
        // surface are gated as the primary driver role.
        val toRear = entry.category.distracting && rear != null && surfaceDisplayId == null
        val destination = if (toRear) DisplayRole.REAR_PASSENGER
                          else DisplayRole.PRIMARY_DRIVER

        val decision = GateManager.decide(
            GateResolver.input(entry.category, destination, state, cfg, passenger)
        )
        if (decision.allow) {
            if (surfaceDisplayId != null) {
                // Slot the app into the car surface: "map" for the map app, "media" otherwise.
                val slot = if (entry.packageName == "com.amniscient.map") "map" else "media"
                CarApps.probe()
                if (CarApps.ready.value) {
                    CarApps.open(app, slot, entry.packageName)
                    CarEmbed.slot(entry.packageName, entry.label, surfaceDisplayId, slot)
                } else if (CarEmbed.supports(app, entry.packageName)) {
                    CarEmbed.open(app, entry, surfaceDisplayId)
                }
            } else {
                // When toRear is true, rear is non-null; otherwise null selects the default
                // display.
                launcher.launch(entry, if (toRear) rear else null)
            }
        }
        return decision
    }

    suspend fun apps(): List<AppEntry> = inventory.load()

    private fun buildSources(): List<MotionSource> {
        // List order sets precedence, so GPS comes before the manual source.
        val list = mutableListOf<MotionSource>(GpsMotionSource(app), manual)
        // The car property source, when present, takes precedence.
        if (CarPropertyMotionSource.isAvailable()) list.add(0, CarPropertyMotionSource(app))
        return list
    }

    /**
     * These are only used from methods, never during construction, so declaring them after sources
     * and monitor is safe for initialization order.
     */
    private val launcher = AppLauncher(app)
    private val inventory = AppInventory(app)
}
