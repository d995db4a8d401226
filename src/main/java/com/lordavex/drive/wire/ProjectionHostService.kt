/*
 * Runs a foreground service that creates, holds and tears down one AmniProjectionEngine, and
 * reports its state through a single ongoing low-importance notification. Callers use start to
 * launch the service in the foreground and stop to deliver ACTION_STOP to it. onCreate goes
 * foreground before any engine exists, and onStartCommand then either brings projection up or
 * stops the engine and the service. The companion field active mirrors this service's engine so
 * other code can reach the live engine. Engine log lines go to logcat and are appended to a file.
 */
package com.lordavex.drive.wire

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import com.lordavex.drive.map.LocationTracker

/**
 * Foreground host that owns the AmniProjectionEngine. Type connectedDevice
 * (+ location only if already granted) so it cannot crash on an un-granted
 * FGS type.
 */
class ProjectionHostService : Service() {

    companion object {
        const val TAG = "Amni.ProjectionHost"
        const val CHANNEL = "amni_projection"
        const val NOTIF_ID = 7733
        const val ACTION_STOP = "com.lordavex.drive.wire.STOP_PROJECTION"

        /** Live engine (set when projection starts, cleared on destroy). */
        @Volatile var active: AmniProjectionEngine? = null

        fun start(ctx: Context) {
            ctx.startForegroundService(Intent(ctx, ProjectionHostService::class.java))
        }

        fun stop(ctx: Context) {
            // A plain startService call delivers the stop action; if the service is not running,
            // onCreate runs first, so it still goes foreground before stopping itself.
            ctx.startService(Intent(ctx, ProjectionHostService::class.java).setAction(ACTION_STOP))
        }
    }

    private var engine: AmniProjectionEngine? = null

    override fun onCreate() {
        super.onCreate()
        ensureChannel()
        if (Build.VERSION.SDK_INT >= 34) {
            // connectedDevice always; add location only when permission is
            // already granted (a missing permission makes the FGS start throw).
            var types = ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
            if (LocationTracker.hasLocationPermission(this)) {
                types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            }
            startForeground(NOTIF_ID, notif("Projection idle"), types)
        } else {
            startForeground(NOTIF_ID, notif("Projection idle"))
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> {
                // The identity check leaves active alone if it holds some other engine; clearing
                // engine here means the later onDestroy finds nothing to stop.
                engine?.stop(); if (active === engine) active = null; engine = null
                update("Projection stopped")
                stopSelf()
            }
            // Any other intent brings up projection.
            else -> startProjection()
        }
        // If the process is killed, a sticky restart may arrive with a null intent, which falls
        // into the else branch and restarts projection.
        return START_STICKY
    }

    private fun startProjection() {
        // A repeated start intent while the engine runs only refreshes the notification and does
        // not create a second engine.
        if (engine?.isRunning == true) { update("Projection already live"); return }
        val eng = AmniProjectionEngine(applicationContext)
        eng.onLog = { line -> Log.i(TAG, line); appendLog(line) }
        if (eng.start()) {
            engine = eng
            update("FULL UI projecting · VirtualDisplay + H.264")
            // active is set only after start succeeds, so a failed engine is never published.
            active = eng
        } else {
            update("Projection failed — see logs")
            stopSelf()
        }
    }

    override fun onDestroy() {
        engine?.stop(); if (active === engine) active = null; engine = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun ensureChannel() {
        val nm = getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "Amni Projection", NotificationManager.IMPORTANCE_LOW)
        )
    }

    private fun notif(text: String): Notification =
        Notification.Builder(this, CHANNEL)
            .setContentTitle("Amni Projection").setContentText(text)
            .setSmallIcon(android.R.drawable.ic_menu_compass).setOngoing(true).build()

    private fun update(text: String) {
        getSystemService(NotificationManager::class.java)!!.notify(NOTIF_ID, notif(text))
    }

    private fun appendLog(msg: String) {
        try {
            val f = java.io.File(filesDir, "aoa_probe/projection.log")
            f.parentFile?.mkdirs()
            // Each line is prefixed with epoch milliseconds and appended to the file. Any I/O
            // failure is swallowed, so logging cannot throw out of the engine's log callback.
            java.io.FileOutputStream(f, true).use { it.write("${System.currentTimeMillis()} $msg\n".toByteArray()) }
        } catch (_: Exception) {}
    }
}
