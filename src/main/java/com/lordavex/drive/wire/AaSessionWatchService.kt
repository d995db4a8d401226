/*
 * Runs as a foreground service that passively records signs of an Android Auto session without
 * claiming the USB accessory. onCreate registers a receiver for USB accessory attach/detach and
 * USB state broadcasts. It also starts an IO loop that every 8 seconds reads aaPathMode from
 * ConfigStore, checks for gearhead processes and attached accessories, logs the result and
 * refreshes the notification. onStartCommand either runs a single extra config read or passes an
 * explicit claim to AoaProbeService. The tick loop writes lastMode and the receiver and forced
 * ticks read it, while log appends each line to per-day files.
 */
package com.lordavex.drive.wire

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.IBinder
import android.util.Log
import com.lordavex.drive.config.ConfigStore
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class AaSessionWatchService : Service() {
    /**
     * Uses the IO dispatcher because each tick reads config and appends to files.
     */
    private val scope = CoroutineScope(Dispatchers.IO + Job())
    private var tickJob: Job? = null
    private var receiver: BroadcastReceiver? = null
    /**
     * Receiver logs show "auto" until the first tick has read the config; a failed read later
     * stores "ride" instead.
     */
    private var lastMode: String = "auto"

    override fun onCreate() {
        super.onCreate()
        CarLink.start(this)
        ensureChannel()
        // ensureChannel must run first because the notification is posted on CHANNEL; a service
        // launched through startForegroundService has to call startForeground soon after it
        // starts.
        startForeground(NOTIF_ID, buildNotif("AA dual-path watch"))
        val filter = IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)
            addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED)
            addAction("android.hardware.usb.action.USB_STATE")
        }
        receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent?) {
                // A null intent carries no action, so it is ignored.
                if (intent == null) return
                when (intent.action) {
                    UsbManager.ACTION_USB_ACCESSORY_ATTACHED ->
                        log("WATCH ATTACHED gearhead=${gearheadAlive()} mode=$lastMode")
                    UsbManager.ACTION_USB_ACCESSORY_DETACHED ->
                        log("WATCH DETACHED gearhead=${gearheadAlive()} mode=$lastMode")
                    "android.hardware.usb.action.USB_STATE" -> {
                        // Each missing extra defaults to false, so the log cannot tell an absent
                        // flag from a false one.
                        val connected = intent.getBooleanExtra("connected", false)
                        val configured = intent.getBooleanExtra("configured", false)
                        val accessory = intent.getBooleanExtra("accessory", false)
                        log(
                            "WATCH USB connected=$connected configured=$configured accessory=$accessory " +
                                "gearhead=${gearheadAlive()} mode=$lastMode",
                        )
                    }
                }
            }
        }
        // From API 33 a runtime receiver must state whether it is exported; older versions use the
        // overload without the flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(receiver, filter)
        }
        tickJob = scope.launch {
            // Runs until onDestroy cancels tickJob; delay is the point where cancellation takes
            // effect.
            while (true) {
                // A new ConfigStore is built on every tick and first() takes the current value;
                // any failure, or a null result, falls back to "ride".
                val mode = runCatching { ConfigStore(this@AaSessionWatchService).config.first().aaPathMode }
                    .getOrNull() ?: "ride"
                lastMode = mode
                val gh = gearheadAlive()
                val acc = accessoryPresent()
                log("tick mode=$lastMode gearhead=$gh carConn=${CarLink.type.value} accessory=$acc (passive · no AOA claim)")
                updateNotif("PASSIVE $lastMode · gh=$gh · car=${CarLink.type.value} · acc=$acc")
                delay(8000)
            }
        }
        log("AaSessionWatch started passive (OWN claim is explicit only — protects wifi adb)")
    }

    /**
     * After a sticky restart the intent can be null, so neither branch matches and nothing
     * happens.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CLAIM_OWN -> {
                log("explicit OWN claim requested")
                // This is the only path that claims the accessory, and it is reached only through
                // claimOwn.
                AoaProbeService.claim(this)
            }
            ACTION_TICK -> scope.launch {
                val mode = runCatching { ConfigStore(this@AaSessionWatchService).config.first().aaPathMode }
                    .getOrNull() ?: "ride"
                lastMode = mode
                log("forced tick mode=$lastMode gearhead=${gearheadAlive()} accessory=${accessoryPresent()} passive")
            }
        }
        // Asks the system to recreate the service if it kills it.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        tickJob?.cancel()
        // runCatching absorbs the exception thrown when the receiver is not registered.
        runCatching { unregisterReceiver(receiver) }
        super.onDestroy()
    }

    /**
     * Returns true at once when CarLink reports a connection, skipping the process scan.
     */
    private fun gearheadAlive(): Boolean {
        // Alive when CarLink is connected or any gearhead process is running.
        if (CarLink.connected) return true
        return try {
            val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // The prefix match also covers suffixed processes such as gearhead:car; a null process
            // list gives false.
            am.runningAppProcesses?.any { it.processName.startsWith("com.google.android.projection.gearhead") } ?: false
        } catch (e: Exception) { false }
    }

    @Suppress("unused")
    private fun gearheadCarSession(): Boolean {
        // Projecting via CarLink, or one of the gearhead :car / :projection processes is running.
        if (CarLink.projecting) return true
        return try {
            val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            am.runningAppProcesses?.any {
                it.processName == "com.google.android.projection.gearhead:car" ||
                    it.processName == "com.google.android.projection.gearhead:projection"
            } ?: false
        } catch (e: Exception) { false }
    }

    private fun accessoryPresent(): Boolean =
        try {
            val um = getSystemService(USB_SERVICE) as UsbManager
            // Comparing with true maps a null accessoryList to false.
            um.accessoryList?.isNotEmpty() == true
        } catch (e: Exception) { false }

    private fun log(msg: String) {
        Log.i(TAG, msg)
        // The yyyyMMdd stamp is taken on every call, so lines written after midnight go to a new
        // day's file.
        val day = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        val ts = SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date())
        val line = "$ts $msg\n".toByteArray()
        try {
            val dir = File(filesDir, "aoa_probe"); if (!dir.exists()) dir.mkdirs()
            // Opens in append mode, so earlier lines for the day are kept.
            FileOutputStream(File(dir, "watch-$day.log"), true).use { it.write(line) }
        } catch (_: Exception) {}
        try {
            // With no external storage the method returns early; the internal copy has already
            // been written.
            val ext = getExternalFilesDir(null) ?: return
            val dir = File(ext, "aoa_probe"); if (!dir.exists()) dir.mkdirs()
            FileOutputStream(File(dir, "watch-$day.log"), true).use { it.write(line) }
        } catch (_: Exception) {}
    }

    private fun ensureChannel() {
        val nm = getSystemService(NotificationManager::class.java)!!
        // This runs on every onCreate; creating a channel whose id already exists does not add a
        // second one.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "Amni AA dual-path", NotificationManager.IMPORTANCE_LOW),
        )
    }

    private fun buildNotif(text: String): Notification =
        Notification.Builder(this, CHANNEL)
            .setContentTitle("Amni dual-path")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setOngoing(true)
            .build()

    /**
     * Reuses NOTIF_ID, so the foreground notification is replaced instead of a new one being
     * stacked.
     */
    private fun updateNotif(text: String) {
        val nm = getSystemService(NotificationManager::class.java)!!
        nm.notify(NOTIF_ID, buildNotif(text))
    }

    companion object {
        const val TAG = "Amni.AaWatch"
        const val CHANNEL = "amni_aa_watch"
        const val NOTIF_ID = 7733
        const val ACTION_TICK = "com.lordavex.drive.wire.WATCH_TICK"
        const val ACTION_CLAIM_OWN = "com.lordavex.drive.wire.WATCH_CLAIM_OWN"

        fun start(ctx: Context) {
            ctx.startForegroundService(Intent(ctx, AaSessionWatchService::class.java))
        }

        /** Re-avalia na hora. */
        fun tick(ctx: Context) {
            // start runs first, so each tick causes two onStartCommand calls: one with no action,
            // which matches no branch, and then ACTION_TICK.
            start(ctx)
            ctx.startService(Intent(ctx, AaSessionWatchService::class.java).setAction(ACTION_TICK))
        }

        /** Opt-in explícito: pede o OWN AOA claim. */
        fun claimOwn(ctx: Context) {
            start(ctx)
            ctx.startService(Intent(ctx, AaSessionWatchService::class.java).setAction(ACTION_CLAIM_OWN))
        }
    }
}
