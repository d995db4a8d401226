/*
 * Runs a foreground service that turns car-connection signals into drive-mode launches. Power, USB
 * accessory and Bluetooth ACL broadcasts arrive through one receiver, and Android Auto state
 * arrives from a CarLink flow. Each signal is filtered by AutoLaunchPolicy against the live
 * config, then recorded in a shared Gate under a lock; only when the gate reports a connection
 * does launchDrive run. launchDrive opens the activity directly, or posts a full-screen
 * notification when it cannot. Disconnects undo car mode and clear that notification.
 */
package com.lordavex.drive.auto

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.UiModeManager
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.provider.Settings
import com.lordavex.drive.AmniDriveApp
import com.lordavex.drive.MainActivity
import com.lordavex.drive.R
import com.lordavex.drive.config.DriveConfig
import com.lordavex.drive.wire.CarLink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Foreground service that watches for car connections (charger, car USB accessory,
 * Bluetooth ACL, Android Auto) and launches drive mode; on disconnect it cancels the
 * launch notification and exits car mode.
 */
class CarConnectionService : Service() {
    /**
     * SupervisorJob keeps a failure in the config collector from cancelling the Android Auto
     * collector, and the reverse; onDestroy cancels both.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    @Volatile private var cfg = DriveConfig()                       // live trigger toggles + BT mac
    /**
     * A value of 0 means no launch has happened yet. It is volatile because the receiver and the
     * Default-dispatcher collector both call launchDrive.
     */
    @Volatile private var lastLaunchMs = 0L
    /**
     * The gate is touched from the main thread and from coroutines, so every call to it is wrapped
     * in synchronized(gate).
     */
    private val gate = AutoLaunchPolicy.Gate()

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, i: Intent) { when (i.action) {
            Intent.ACTION_POWER_CONNECTED -> connected(AutoLaunchPolicy.Trigger.POWER, "charger")
            // The gate always records the disconnect, but car mode and the notification are only
            // undone when the power trigger is enabled.
            Intent.ACTION_POWER_DISCONNECTED -> { disconnected(AutoLaunchPolicy.Trigger.POWER); if (cfg.autoStartOnPower) onDisconnect() }
            UsbManager.ACTION_USB_ACCESSORY_ATTACHED -> {
                val acc = if (Build.VERSION.SDK_INT >= 33)
                    i.getParcelableExtra(UsbManager.EXTRA_ACCESSORY, UsbAccessory::class.java)
                else @Suppress("DEPRECATION") i.getParcelableExtra<UsbAccessory?>(UsbManager.EXTRA_ACCESSORY)
                if (AutoLaunchPolicy.isCarAccessory(acc?.manufacturer, acc?.model))
                    connected(AutoLaunchPolicy.Trigger.USB_CAR, "car usb")
            }
            UsbManager.ACTION_USB_ACCESSORY_DETACHED -> { disconnected(AutoLaunchPolicy.Trigger.USB_CAR); if (cfg.autoStartOnCar) onDisconnect() }
            BluetoothDevice.ACTION_ACL_CONNECTED -> {
                val dev = i.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                val mac = dev?.address.orEmpty()
                // runCatching turns any exception from reading the Bluetooth class into -1, the
                // same value used when the device is missing, so the policy sees an unknown class.
                val cls = runCatching { dev?.bluetoothClass?.deviceClass ?: -1 }.getOrDefault(-1)
                connected(AutoLaunchPolicy.Trigger.BLUETOOTH, "car bluetooth", mac, cls)
            }
            BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                val dev = i.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                val mac = dev?.address.orEmpty()
                val cls = runCatching { dev?.bluetoothClass?.deviceClass ?: -1 }.getOrDefault(-1)
                // Disconnects go through the same filter as connects, so an unrelated headset
                // dropping does not leave car mode.
                if (AutoLaunchPolicy.allows(AutoLaunchPolicy.Trigger.BLUETOOTH, opts(), mac, cls)) {
                    disconnected(AutoLaunchPolicy.Trigger.BLUETOOTH); onDisconnect()
                }
            }
            else -> Unit
        } }
    }

    private fun opts() = AutoLaunchPolicy.Opts(cfg.autoStartOnCar, cfg.autoStartOnPower, cfg.autoStartOnBluetooth, cfg.carBtMac)

    /**
     * elapsedRealtime is monotonic and counts sleep, so the cooldown and gate timing are
     * unaffected by wall-clock changes.
     */
    private fun now() = SystemClock.elapsedRealtime()
    private fun connected(t: AutoLaunchPolicy.Trigger, via: String, btMac: String = "", btClass: Int = -1) {
        if (!AutoLaunchPolicy.allows(t, opts(), btMac, btClass)) return
        // Only the gate decision is made under the lock. launchDrive runs outside it, so the lock
        // is not held during activity starts.
        if (synchronized(gate) { gate.connected(t, now()) }) launchDrive(via)
    }
    private fun disconnected(t: AutoLaunchPolicy.Trigger) { synchronized(gate) { gate.disconnected(t, now()) } }

    override fun onCreate() {
        super.onCreate()
        ensureChannels()
        // startForeground is called first, since the service is started via startForegroundService
        // and must promote itself promptly.
        startForeground(NOTE_IDLE, idleNote())
        val f = IntentFilter().apply {
            addAction(Intent.ACTION_POWER_CONNECTED)
            addAction(Intent.ACTION_POWER_DISCONNECTED)
            addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)
            addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED)
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        }
        // The flag-taking registerReceiver overload is only used from API 33.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(receiver, f, Context.RECEIVER_EXPORTED) else registerReceiver(receiver, f)
        // Until the first emission arrives, cfg keeps DriveConfig defaults.
        scope.launch { (application as AmniDriveApp).configStore.config.collectLatest { cfg = it } }
        // Android Auto session state from the car link (type 2 = Android Auto).
        scope.launch {
            // was starts false, so for emissions 0, 2, 2, 0 the first 2 connects, the second 2
            // does nothing, and the final 0 disconnects.
            var was = false
            CarLink.type.collect { t ->
                val on = t == 2
                if (on && !was) connected(AutoLaunchPolicy.Trigger.ANDROID_AUTO, "android auto")
                if (!on && was) { disconnected(AutoLaunchPolicy.Trigger.ANDROID_AUTO); if (cfg.autoStartOnCar) onDisconnect() }
                was = on
            }
        }
    }

    /**
     * START_STICKY lets the system recreate the service after it is killed, and onCreate then
     * re-registers everything.
     */
    override fun onStartCommand(i: Intent?, f: Int, s: Int): Int = START_STICKY
    override fun onBind(i: Intent?): IBinder? = null
    /**
     * unregisterReceiver is wrapped because it throws if the receiver is not registered.
     */
    override fun onDestroy() { runCatching { unregisterReceiver(receiver) }; scope.cancel(); super.onDestroy() }

    // Start the activity directly when overlays are allowed; otherwise post a
    // full-screen / heads-up notification the driver can tap.
    private fun launchDrive(via: String) {
        val nowMs = SystemClock.elapsedRealtime()
        // Cooldown shared by all triggers, which may fire together for one connection.
        if (lastLaunchMs != 0L && nowMs - lastLaunchMs < LAUNCH_COOLDOWN_MS) return
        // The timestamp is set before any launch attempt, so a failed start still begins the
        // cooldown. Example: a launch at 1,000,000 ms blocks calls until 2,800,000 ms.
        lastLaunchMs = nowMs
        if (cfg.autoEnterCarMode) runCatching {
            val um = getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
            um.enableCarMode(0)
        }
        val open = MainActivity.openNavIntent(this)
        // onSuccess is inline, so return exits launchDrive. If overlays are denied or
        // startActivity throws, execution falls through to the notification.
        if (Settings.canDrawOverlays(this)) runCatching { startActivity(open) }
            .onSuccess { return }

        // fallback: tappable heads-up
        val pi = PendingIntent.getActivity(this, 42, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // FLAG_UPDATE_CURRENT with fixed request code 42 reuses one PendingIntent and refreshes
        // its intent. The call category and full-screen intent make it heads-up on the
        // high-importance channel.
        val note = Notification.Builder(this, CH_LAUNCH)
            .setSmallIcon(R.drawable.ic_amni_drive)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Entering drive mode ($via)")
            .setCategory(Notification.CATEGORY_CALL)
            .setContentIntent(pi).setFullScreenIntent(pi, true)
            .setAutoCancel(true).setOngoing(false).build()
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(NOTE_LAUNCH, note)

    }
    /**
     * Mirrors launchDrive: car mode is disabled only when it was set to be entered automatically,
     * and the launch notification is always removed.
     */
    private fun onDisconnect() {
        if (cfg.autoEnterCarMode) runCatching {
            val um = getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
            um.disableCarMode(0)
        }
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTE_LAUNCH)
    }

    /**
     * This runs on every onCreate. Creating a channel whose ID already exists does not add a
     * duplicate.
     */
    private fun ensureChannels() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(CH_IDLE, "Car connect watch", NotificationManager.IMPORTANCE_MIN))
        nm.createNotificationChannel(NotificationChannel(CH_LAUNCH, "Drive mode launch", NotificationManager.IMPORTANCE_HIGH))
    }
    private fun idleNote() = Notification.Builder(this, CH_IDLE)
        .setSmallIcon(R.drawable.ic_amni_drive).setContentTitle(getString(R.string.app_name))
        .setContentText("Ready — starts on car connect").setOngoing(true).build()

    companion object {
        private const val CH_IDLE = "amni_car_idle"
        private const val CH_LAUNCH = "amni_car_launch"
        private const val NOTE_IDLE = 4201
        private const val NOTE_LAUNCH = 4202
        // 30 × 60,000 = 1,800,000 ms.
        private const val LAUNCH_COOLDOWN_MS = 30 * 60_000L // 30 minutes
        // runCatching returns a Result instead of throwing when the system refuses the foreground
        // start.
        fun start(c: Context) = runCatching { c.startForegroundService(Intent(c, CarConnectionService::class.java)) }
    }
}
