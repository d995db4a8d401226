package com.lordavex.drive

import android.app.Application
import android.content.Context
import android.os.Build
import com.lordavex.drive.auto.CarConnectionService
import com.lordavex.drive.config.ConfigStore
import com.lordavex.drive.diag.CrashReporter
import com.lordavex.drive.launcher.CarApps
import com.lordavex.drive.launcher.CarEngine
import com.lordavex.drive.launcher.CarMirror
import com.lordavex.drive.map.CustomPlaces
import com.lordavex.drive.map.LocationTracker
import com.lordavex.drive.map.ReportStore
import com.lordavex.drive.map.TileStore
import com.lordavex.drive.media.MediaSessionBridge
import com.lordavex.drive.ui.AmniMapStudio
import com.lordavex.drive.ui.ThemeStore
import com.lordavex.drive.update.OtaUpdater
import com.lordavex.drive.wire.AaCertStore
import com.lordavex.drive.wire.AaPostTls
import com.lordavex.drive.wire.AaSessionWatchService
import com.lordavex.drive.wire.AoaProbeService
import com.lordavex.drive.wire.CarLink
import com.lordavex.drive.wire.MeshDevBridgeService
import com.lordavex.drive.wire.ProjectionHostService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class AmniDriveApp : Application() {
    /**
     * SupervisorJob keeps one failed background job from cancelling the others launched here.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Persisted app config.
    lateinit var configStore: ConfigStore
        private set
    lateinit var tileStore: TileStore
        private set
    // Persisted user reports shown on the in-app map.
    lateinit var reportStore: ReportStore
        private set

    // Headunit-local app theme.
    lateinit var themeStore: ThemeStore
        private set

    // Location source; also fed with car-reported locations below.
    lateinit var tracker: LocationTracker
        private set

    /**
     * Below API 28 the process name is not read, so this always returns false there and
     * crash-process init is not skipped.
     */
    private fun isCrashProcess(): Boolean =
        if (Build.VERSION.SDK_INT >= 28) Application.getProcessName().endsWith(":crash") else ""
            .endsWith(":crash")

    override fun onCreate() {
        super.onCreate()
        // The crash viewer runs in its own ":crash" process; skip all app
        // initialization there.
        if (isCrashProcess()) return
        // Install crash handler FIRST so any init crash is captured.
        CrashReporter.install(this)
        CrashReporter.breadcrumb("App", "onCreate v1.16.10")
        configStore = ConfigStore(this)
        themeStore = ThemeStore(this)
        tileStore = TileStore(this)
        reportStore = ReportStore(this)
        CarEngine.init(this)
        // Must be assigned before the collector below starts; it reads tracker, and an unset
        // lateinit would throw.
        tracker = LocationTracker(this)
        AmniMapStudio.ensureLoaded(this)
        tracker.start()

        // Feed car-reported locations from the AA sensor stream into the tracker,
        // falling back to the sensor-frame speed when the location has none.
        appScope.launch {
            // Starts at 0, so the first frame is forwarded unless its receivedAtMs is also 0.
            var lastLocTs = 0L
            AaPostTls.carSensors.collect { snap ->
                val loc = snap.location ?: return@collect
                // Only forward fresh car location frames (avoid re-injecting the
                // same cached point on every sensor-only update).
                if (loc.receivedAtMs == lastLocTs) return@collect
                lastLocTs = loc.receivedAtMs
                tracker.injectCarLocation(
                    lat = loc.lat,
                    lon = loc.lon,
                    accuracyM = loc.accuracyM,
                    speedMps = loc.speedMps ?: snap.speedMps,
                    bearingDeg = loc.bearingDeg,
                    altitudeM = loc.altitudeM
                )
            }
        }

        CarApps.probe()
        CarMirror.setup(this)
        CustomPlaces.init(this)
        // Android Auto certificate.
        appScope.launch(Dispatchers.IO) { runCatching { AaCertStore.ensureReady(this@AmniDriveApp) } }
        // OTA update check when due.
        appScope.launch(Dispatchers.IO) { runCatching { OtaUpdater.checkIfDue(this@AmniDriveApp) } }
        // Writes the gate-off default into ConfigStore once.
        appScope.launch { runCatching { configStore.applyGateOffDefaultOnce() } }
        // Start the services; any failure is swallowed so the app keeps running.
        runCatching { CarLink.start(this) }
        // Each start has its own runCatching, so one service failing does not stop the later ones
        // from starting.
        runCatching { CarConnectionService.start(this) }
        runCatching { AaSessionWatchService.start(this) }
        runCatching { MeshDevBridgeService.start(this) }
        runCatching { MediaSessionBridge.start(this) }
    }

    /**
     * Starts the app's own car path: the projection host (virtual display for the car) and the
     * USB accessory probe, which claims the accessory as the saved path mode allows.
     */
    fun startAaPath(ctx: Context) {
        runCatching { ProjectionHostService.start(ctx) }
        runCatching { AoaProbeService.start(ctx); AoaProbeService.poll(ctx) }
    }
}
