/*
 * Runs as a foreground service that watches USB accessory broadcasts and start commands, and
 * decides from the configured path mode whether to claim the accessory and run its own session on
 * it. Broadcasts and commands all hand their work to the single usbIo thread. That thread goes
 * through pollAccessories or openOrWaitForAttachPerm to tryOpen, which opens the accessory under
 * openLock, stores the descriptor in accessoryFd and starts sessionAfterOpen on its own thread.
 * While no descriptor is held, scheduleFreePoll keeps one background loop retrying the poll.
 * accessoryFd, sessionRunning and freePollActive are shared by the receiver, the executor, the
 * free-poll thread and the session thread, and the session's finally block clears them and re-arms
 * the free-poll.
 */
package com.lordavex.drive.wire

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.util.Log

import com.lordavex.drive.AmniDriveApp
import com.lordavex.drive.config.ConfigStore
import com.lordavex.drive.map.LocationTracker

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * USB AOA probe service with per-mode ownership of the accessory.
 *
 * Mode `ride`  → never open the accessory FD; Gearhead keeps the session.
 * Mode `own`   → open the accessory and run sniff + AAP + TLS + live session.
 * Mode `auto`  → open only while no Gearhead car/projection session is alive,
 *                otherwise hold back and keep free-polling.
 */
class AoaProbeService : Service() {
    /**
     * Static entry points that build explicit intents for this service, one per action handled in
     * onStartCommand.
     */
    companion object {
        const val TAG = "Amni.AoaProbe"
        const val CHANNEL = "amni_wire_aoa"
        const val NOTIF_ID = 7731
        const val ACTION_USB_PERMISSION = "com.lordavex.drive.wire.USB_PERMISSION"
        const val ACTION_ATTACH = "com.lordavex.drive.wire.ATTACH_AOA"
        const val ACTION_POLL = "com.lordavex.drive.wire.POLL_AOA"
        const val ACTION_CLAIM = "com.lordavex.drive.wire.CLAIM_AOA"
        const val ACTION_REFRESH_FGS = "com.lordavex.drive.wire.REFRESH_FGS"
        const val ACTION_USB_STATE = "android.hardware.usb.action.USB_STATE"

        /**
         * startForegroundService obliges the service to call startForeground soon after, which
         * onCreate does through startCarForeground before any other work.
         */
        fun start(ctx: Context) {
            ctx.startForegroundService(Intent(ctx, AoaProbeService::class.java))
        }

        /**
         * startService can throw when the app may not start services from the background, and
         * runCatching drops that failure so callers are not affected.
         */
        fun refreshForeground(ctx: Context) {
            runCatching {
                ctx.startService(Intent(ctx, AoaProbeService::class.java).setAction(ACTION_REFRESH_FGS))
            }
        }

        /**
         * The accessory extra is added only when non-null; without it the ATTACH handler polls the
         * accessory list without prompting for permission.
         */
        fun onAttach(ctx: Context, acc: UsbAccessory?) {
            val i = Intent(ctx, AoaProbeService::class.java).setAction(ACTION_ATTACH)
            acc?.let { i.putExtra(UsbManager.EXTRA_ACCESSORY, it) }
            ctx.startForegroundService(i)
        }

        fun poll(ctx: Context) {
            ctx.startService(Intent(ctx, AoaProbeService::class.java).setAction(ACTION_POLL))
        }

        /**
         * start runs first so the service is created through the foreground path before the plain
         * startService that carries CLAIM.
         */
        fun claim(ctx: Context) {
            start(ctx)
            ctx.startService(Intent(ctx, AoaProbeService::class.java).setAction(ACTION_CLAIM))
        }
    }

    /**
     * Holds the opened accessory descriptor and is non-null while one is held; closeAccessory and
     * the end of sessionAfterOpen are the only places that reset it.
     */
    private val accessoryFd = AtomicReference<ParcelFileDescriptor?>(null)
    private var sniffThread: Thread? = null
    private var freePollThread: Thread? = null
    /**
     * Acts as the single-loop guard for scheduleFreePoll: true while a free-poll thread runs, and
     * set to false elsewhere to make that loop stop at its next check.
     */
    private val freePollActive = AtomicReference(false)

    /**
     * Set by sessionAfterOpen for the life of a session; tryOpen, the permission wait and CLAIM
     * read it to avoid a second open.
     */
    private val sessionRunning = AtomicReference(false)

    private lateinit var receiver: BroadcastReceiver
    /**
     * A single thread, so USB work queued from the receiver and from onStartCommand runs one task
     * at a time in arrival order; the up-to-1.8s permission wait in openOrWaitForAttachPerm delays
     * the tasks queued behind it.
     */
    private val usbIo = Executors.newSingleThreadExecutor { r -> Thread(r, "aoa-usb-io").apply { isDaemon = true } }
    /**
     * Appends log lines to files off the caller's thread, in call order.
     */
    private val logIo = Executors.newSingleThreadExecutor { r -> Thread(r, "aoa-log-io").apply { isDaemon = true } }
    /**
     * SupervisorJob keeps one failed child from cancelling the others; the scope is cancelled in
     * onDestroy.
     */
    private val svcScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Volatile because the config coroutine and CLAIM write it while the executor, free-poll and
     * session threads read it; it stays "auto" until the first config value arrives.
     */
    @Volatile
    private var cachedMode: String = "auto"

    // anti USB-permission-spam: only auto-prompt once per attach
    private val permPromptedForAttach = AtomicBoolean(false)
    /**
     * Counts consecutive empty polls so the "no accessories" line is logged only now and then.
     */
    private val noAccessoryLogCount = AtomicInteger(0)

    /**
     * Serializes tryOpen, which is reached from both the usbIo thread and the free-poll thread, so
     * the holding check and openAccessory cannot interleave.
     */
    private val openLock = Any()

    // Path A/B policy (re-evaluated on every USB event)
    private fun shouldClaimUsb(mode: String = cachedMode): Boolean =
        mode == "own" || (mode == "auto" && !gearheadCarSessionAlive())

    /**
     * The foreground notification is posted first, before the config and receiver setup, because
     * this service is launched with startForegroundService.
     */
    override fun onCreate() {
        super.onCreate()
        ensureChannel()
        startCarForeground("AOA probe idle")

        val app = application as? AmniDriveApp
        val cfgStore = app?.configStore ?: ConfigStore(this)
        // Keeps cachedMode in step with the stored path mode; if the flow throws, runCatching ends
        // the collection and the last value stays.
        svcScope.launch {
            runCatching {
                cfgStore.config.collect { cfg -> cachedMode = cfg.aaPathMode }
            }
        }

        receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent?) {
                intent ?: return
                when (intent.action) {
                    // The result of requestOrOpen's permission dialog; when permission is granted
                    // and the mode allows claiming it opens at once, and if no descriptor results
                    // it falls back to the free-poll.
                    ACTION_USB_PERMISSION -> {
                        val acc = readAccessory(intent)
                        val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                        log("PERMISSION granted=$granted ${desc(acc)}")
                        usbIo.execute {
                            if (granted && shouldClaimUsb()) {
                                updateNotif("AOA permission OK · opening")
                                tryOpen(acc)
                                if (accessoryFd.get() == null) scheduleFreePoll()
                            } else if (!granted) {
                                updateNotif("AOA permission denied")
                            } else {
                                log("PERMISSION ignored · mode=${pathMode()}")
                            }
                        }
                    }
                    // An attach in a mode that does not claim is only logged, so the accessory is
                    // left alone.
                    UsbManager.ACTION_USB_ACCESSORY_ATTACHED -> {
                        val acc = readAccessory(intent)
                        log("ATTACHED ${desc(acc)}")
                        usbIo.execute {
                            if (shouldClaimUsb()) openOrWaitForAttachPerm(acc, allowPrompt = true)
                            else log("ATTACHED ignored · mode=${pathMode()} (protect wifi adb)")
                        }
                    }
                    // Clearing the prompt flag here lets the next attach show the permission
                    // dialog again; closing on usbIo keeps the close in order with any open
                    // already queued.
                    UsbManager.ACTION_USB_ACCESSORY_DETACHED -> {
                        val acc = readAccessory(intent)
                        permPromptedForAttach.set(false)
                        log("DETACHED ${desc(acc)}")
                        usbIo.execute {
                            closeAccessory()
                            updateNotif("AOA detached")
                            if (shouldClaimUsb()) scheduleFreePoll()
                        }
                    }
                    // The prompt flag resets whenever USB is disconnected or not in accessory
                    // state; a poll runs only when the accessory flag is true and the mode allows
                    // claiming.
                    ACTION_USB_STATE -> {
                        val connected = intent.getBooleanExtra("connected", false)
                        val configured = intent.getBooleanExtra("configured", false)
                        val accessory = intent.getBooleanExtra("accessory", false)
                        log("USB_STATE connected=$connected configured=$configured accessory=$accessory mode=${pathMode()}")
                        if (!connected || !accessory) permPromptedForAttach.set(false)
                        if (accessory) usbIo.execute {
                            if (shouldClaimUsb()) {
                                pollAccessories(requestPerm = true)
                                if (accessoryFd.get() == null) scheduleFreePoll()
                            }
                        }
                    }
                }
            }
        }
        val f = IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)
            addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED)
            addAction(ACTION_USB_STATE)
            addAction(ACTION_USB_PERMISSION)
        }
        // On SDK 33+ the receiver is registered with RECEIVER_NOT_EXPORTED.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(receiver, f, Context.RECEIVER_NOT_EXPORTED)
        else @Suppress("DEPRECATION") registerReceiver(receiver, f)

        // Covers an accessory that was already attached before the service started, since no
        // attach broadcast would arrive for it.
        usbIo.execute {
            if (shouldClaimUsb()) {
                pollAccessories(requestPerm = true)
                if (accessoryFd.get() == null) scheduleFreePoll()
            }
        }
        log("probe service started mode=${pathMode()} gearhead=${gearheadProjectionAlive()}")
    }

    /**
     * Every branch except REFRESH_FGS queues its USB work on usbIo, so it runs in order with the
     * receiver's tasks.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_POLL -> usbIo.execute {
                if (shouldClaimUsb()) {
                    pollAccessories(requestPerm = true)
                    if (accessoryFd.get() == null) scheduleFreePoll()
                } else log("POLL ignored · mode=${pathMode()}")
            }
            // Re-posting the foreground notification checks the location permission again, so the
            // location service type is added once it has been granted.
            ACTION_REFRESH_FGS -> {
                startCarForeground("AOA connected")
                (application as? AmniDriveApp)?.tracker?.start()
            }
            // cachedMode is set before the usbIo task runs, so shouldClaimUsb and tryOpen already
            // see own without waiting for the persisted value to come back through the config
            // flow.
            ACTION_CLAIM -> {
                log("CLAIM → force OWN session open gearhead=${gearheadProjectionAlive()}")
                cachedMode = "own"
                val appx = application as? AmniDriveApp
                val cfg = appx?.configStore ?: ConfigStore(this)
                svcScope.launch { runCatching { cfg.setAaPathMode("own") } }
                usbIo.execute {
                    // an OWN session is already live on an open FD: leave it running
                    val open = accessoryFd.get()
                    if (open != null && sessionRunning.get()) {
                        log("CLAIM skipped — active OWN session already running")
                        return@execute
                    }
                    // clean slate for a fresh open
                    freePollActive.set(false)
                    sessionRunning.set(false)
                    closeAccessory()
                    log("CLAIM reset FD/session for fresh open")
                    pollAccessories(requestPerm = true)
                    if (accessoryFd.get() == null) scheduleFreePoll()
                }
            }
            ACTION_ATTACH -> {
                val acc = intent?.let { readAccessory(it) }
                usbIo.execute {
                    if (shouldClaimUsb()) {
                        // A passed accessory is opened directly; without one the list is polled
                        // with requestPerm false, so this path never shows the permission dialog
                        // itself.
                        acc?.let { tryOpen(it) } ?: pollAccessories(requestPerm = false)
                        if (accessoryFd.get() == null) scheduleFreePoll()
                    } else log("ATTACH activity ignored · mode=${pathMode()}")
                }
            }
        }
        // START_STICKY lets the system recreate the service; a null intent then matches no branch,
        // and only onCreate's initial poll runs.
        return START_STICKY
    }

    /**
     * The close is queued before shutdown, and shutdown still runs tasks already queued, so a held
     * descriptor is closed on the usbIo thread after any pending work.
     */
    override fun onDestroy() {
        freePollActive.set(false)
        runCatching { unregisterReceiver(receiver) }
        svcScope.cancel()
        usbIo.execute { closeAccessory() }
        usbIo.shutdown()
        logIo.shutdown()
        super.onDestroy()
    }

    /**
     * With an empty list the prompt flag resets and the log is throttled to counts 0, 30, 60 and
     * so on, while the notification updates every time; a non-empty list resets the count and
     * handles each accessory in turn.
     */
    private fun pollAccessories(requestPerm: Boolean) {
        val um = getSystemService(Context.USB_SERVICE) as UsbManager
        val list = um.accessoryList
        if (list.isNullOrEmpty()) {
            permPromptedForAttach.set(false)
            val n = noAccessoryLogCount.getAndIncrement()
            if (n == 0 || n % 30 == 0) log("poll: no accessories (#$n) gearhead=${gearheadProjectionAlive()}")
            updateNotif("AOA probe · no accessory")
            return
        }
        noAccessoryLogCount.set(0)
        for (acc in list) {
            // An exception from hasPermission counts as no permission.
            val has = try { um.hasPermission(acc) } catch (_: Exception) { false }
            log("poll: ${desc(acc)} perm=$has gearhead=${gearheadProjectionAlive()}")
            if (has) {
                updateNotif("AOA perm OK · opening")
                tryOpen(acc)
            } else if (requestPerm) {
                openOrWaitForAttachPerm(acc, allowPrompt = true)
            }
        }
    }

    /**
     * Before showing any dialog, this checks every 120 ms for up to 1800 ms (about 15 checks) for
     * a permission that may arrive without one. It stops early if a descriptor or a session
     * appears meanwhile. The dialog is then shown at most once per attach, gated by compareAndSet
     * on permPromptedForAttach.
     */
    private fun openOrWaitForAttachPerm(acc: UsbAccessory?, allowPrompt: Boolean) {
        acc ?: return
        val um = getSystemService(Context.USB_SERVICE) as UsbManager
        if (um.hasPermission(acc)) { tryOpen(acc); return }
        val deadline = System.currentTimeMillis() + 1800
        while (System.currentTimeMillis() < deadline) {
            if (accessoryFd.get() != null) return
            if (sessionRunning.get()) return
            val has = try { um.hasPermission(acc) } catch (_: Exception) { false }
            if (has) {
                log("persistent attach permission arrived — opening without dialog")
                tryOpen(acc)
                return
            }
            // An interrupt ends the wait without prompting.
            try { Thread.sleep(120) } catch (_: InterruptedException) { return }
        }
        if (!allowPrompt || accessoryFd.get() != null || sessionRunning.get()) return
        if (!permPromptedForAttach.compareAndSet(false, true)) return
        requestOrOpen(acc)
    }

    /**
     * PendingIntent.getBroadcast with request code 0 and the same action and package yields a
     * matching PendingIntent on each call, and the result comes back to the receiver as
     * ACTION_USB_PERMISSION.
     */
    private fun requestOrOpen(acc: UsbAccessory?) {
        acc ?: return
        val um = getSystemService(Context.USB_SERVICE) as UsbManager
        if (um.hasPermission(acc)) { tryOpen(acc); return }
        log("requesting USB accessory permission…")
        updateNotif("AOA · requesting permission")
        val flags = if (Build.VERSION.SDK_INT >= 31) {
            0x08000000 or 0x02000000
        } else 0x08000000
        val pi = PendingIntent.getBroadcast(
            this, 0,
            Intent(ACTION_USB_PERMISSION).setPackage(packageName), flags
        )
        try {
            // Failures from requestPermission are only logged; the free-poll, if armed, retries
            // later.
            um.requestPermission(acc, pi)
        } catch (e: Exception) {
            log("requestPermission error: ${e.message}")
        }
    }

    private fun pathMode(): String = cachedMode

    /**
     * Opens the accessory only when the mode allows it:
     * - ride: always refuse.
     * - auto: hold back while a Gearhead car/projection session is alive.
     * - own (or auto without Gearhead): open and start the session thread.
     */
    private fun tryOpen(acc: UsbAccessory?) {
        acc ?: return
        synchronized(openLock) {
            val mode = pathMode()
            // The car-session check is read once inside the lock, and the mode decision below
            // rests on that single reading.
            val gbCar = gearheadCarSessionAlive()

            // ride never opens the accessory
            if (mode == "ride") {
                log("RIDE mode · refuse openAccessory gearheadCar=$gbCar ${desc(acc)}")
                updateNotif("RIDE · Gearhead owns session")
                return
            }

            // auto yields while Gearhead owns the session
            if (mode == "auto" && gbCar) {
                log("AUTO · gearhead:car session · Path A hold (no FD steal) ${desc(acc)}")
                updateNotif("AUTO→RIDE · gearhead:car")
                // Arming the free-poll here makes the open retry once that session is no longer
                // seen.
                scheduleFreePoll()
                return
            }

            val um = getSystemService(Context.USB_SERVICE) as UsbManager
            if (!um.hasPermission(acc)) { log("no permission for ${desc(acc)}"); updateNotif("AOA seen · no permission"); return }

            // Only one descriptor or session is allowed at a time, and a second open while either
            // exists is skipped.
            if (accessoryFd.get() != null || sessionRunning.get()) { log("already holding FD/session — skip re-open"); return }

            try {
                val pfd = um.openAccessory(acc)
                // A null result means no descriptor was obtained; the free-poll keeps retrying
                // instead of failing for good.
                if (pfd == null) {
                    log("openAccessory null dual-path wait free gearheadCar=$gbCar mode=$mode ${desc(acc)}")
                    updateNotif(if (gbCar) "AOA busy · gearhead holds FD" else "AOA open null · retry later")
                    scheduleFreePoll()
                    return
                }
                // The descriptor is stored before the session thread starts so phase A's loop,
                // which requires it to be non-null, runs; clearing freePollActive stops the poll
                // loop.
                accessoryFd.set(pfd)
                freePollActive.set(false)
                log("OPENED fd=${pfd.fd} mode=$mode gearheadCar=${gearheadCarSessionAlive()} ${desc(acc)}")
                updateNotif("OWN · AOA OPEN · TLS")
                val t = Thread({ sessionAfterOpen(pfd) }, "aoa-session").apply { isDaemon = true; start() }
                sniffThread = t
            } catch (e: Exception) {
                log("open error: ${e.message}")
                updateNotif("AOA error ${e.message}")
                scheduleFreePoll()
            }
        }
    }

    /**
     * The broad check counts any process whose name starts with the gearhead prefix; it feeds logs
     * and makes the free-poll poll without prompting.
     */
    private fun gearheadProjectionAlive(): Boolean {
        if (CarLink.connected) return true
        return try {
            val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            am.runningAppProcesses?.any { it.processName.startsWith("com.google.android.projection.gearhead") } ?: false
        } catch (_: Exception) { false }
    }

    /**
     * The narrow check matches only the :car and :projection process names; it alone decides
     * whether auto mode yields in shouldClaimUsb and tryOpen.
     */
    private fun gearheadCarSessionAlive(): Boolean {
        if (CarLink.projecting) return true
        return try {
            val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            am.runningAppProcesses?.any {
                it.processName == "com.google.android.projection.gearhead:car" ||
                it.processName == "com.google.android.projection.gearhead:projection"
            } ?: false
        } catch (_: Exception) { false }
    }

    /**
     * The compareAndSet keeps at most one loop alive. The first 20 sleeps are 2 s each (40 s in
     * all) and later ones 5 s. Logging covers ticks 1 to 3 and every multiple of 5. The loop exits
     * once a descriptor is held or the flag is cleared.
     */
    private fun scheduleFreePoll() {
        if (!freePollActive.compareAndSet(false, true)) return
        log("dual-path free-poll armed sticky (non-destructive, no gearhead kill)")
        freePollThread = Thread({
            var tick = 0
            while (freePollActive.get() && accessoryFd.get() == null) {
                // poll every 2s for the first 20 ticks, then back off to 5s
                val sleepMs = if (tick < 20) 2000L else 5000L
                Thread.sleep(sleepMs)
                tick++
                if (!freePollActive.get() || accessoryFd.get() != null) break
                // Ride never claims the accessory, so no poll or permission prompt runs while it
                // is chosen; polling goes on once another mode is.
                if (pathMode() == "ride") continue
                val gh = gearheadProjectionAlive()
                if (tick % 5 == 0 || tick <= 3) log("free-poll #$tick gearhead=$gh")

                // While a gearhead process is running the poll does not request permission, so no
                // dialog is raised over it; accessories that already have permission are still
                // opened.
                pollAccessories(requestPerm = !gh)

                if (gh) {
                    updateNotif("AOA wait · gearhead busy ($tick)")
                    continue
                }
                updateNotif("AOA free-poll #$tick")
            }
            // Resetting the flag on exit lets a later scheduleFreePoll start a fresh loop.
            freePollActive.set(false)
            log("dual-path free-poll end held=${accessoryFd.get() != null}")
        }, "aoa-free-poll").apply { isDaemon = true; start() }
    }

    /**
     * Runs on the session thread in four steps on one AoaBulkIo: sniff the first bytes, finish the
     * AAP version exchange, do the TLS handshake in frames, then run the live session. Whatever
     * the outcome, the finally block releases the descriptor and re-arms the free-poll.
     */
    private fun sessionAfterOpen(pfd: ParcelFileDescriptor) {
        // A second call for an already running session closes its own descriptor and returns,
        // leaving the first session untouched.
        if (!sessionRunning.compareAndSet(false, true)) {
            log("session already running — skip re-open (exclusive FD)")
            runCatching { pfd.close() }
            return
        }
        val io = AoaBulkIo(pfd) { msg -> log(msg) }
        try {
            var total = 0
            // The raw phase A bytes are written to this file, which outputStream truncates at each
            // session.
            val logFile = File(filesDir, "aoa_probe/first_chunk.bin").apply { parentFile?.mkdirs() }
            val acc = ByteArrayOutputStream()
            var repliedVersion = false
            var sslBodies: List<ByteArray> = emptyList()

            // (1) Active sniff: answer the VersionRequest as soon as it arrives (≤1.2s).
            log("phase A active sniff ≤1.2s (reply VersionRequest immediately)")
            val tA = System.currentTimeMillis()
            logFile.outputStream().use { out ->
                while (accessoryFd.get() != null && System.currentTimeMillis() - tA < 1200) {
                    val chunk = io.waitDrain(80)
                    if (chunk.isEmpty()) continue
                    total += chunk.size
                    out.write(chunk)
                    acc.write(chunk)
                    log("phase A bulk got ${chunk.size} total=$total")
                    // The whole accumulated buffer is rescanned after each chunk; it is reset
                    // after the version reply so frames already handled are not seen again.
                    val frames = AaAapVersion.scanFrames(acc.toByteArray(), { log(it) }, "phaseA")
                    for (f in frames) {
                        if (f.msgId == 1 && !repliedVersion) {
                            // Versions are read as big-endian 16-bit numbers, major then minor: a
                            // payload 00 01 00 07 gives hu=1 and huM=7; a payload shorter than 2
                            // or 4 bytes defaults that part to 1.
                            val hu = if (f.payload.size >= 2)
                                ((f.payload[0].toInt() and 0xFF) shl 8) or (f.payload[1].toInt() and 0xFF) else 1
                            val huM = if (f.payload.size >= 4)
                                ((f.payload[2].toInt() and 0xFF) shl 8) or (f.payload[3].toInt() and 0xFF) else 1
                            val (rM, rm) = AaAapVersion.cappedVersionReply(hu, huM)
                            val reply = AaAapVersion.versionResponse(rM, rm, 0)
                            io.write(reply)
                            log("phase A TX VersionResponse hu=$hu.$huM reply=$rM.$rm ${reply.size}B hex=${AaAapVersion.hexHead(reply)}")
                            acc.reset()
                            repliedVersion = true
                        }
                    }
                    val bodies = AaAapVersion.sslBodiesOf(frames)
                    if (bodies.isNotEmpty()) {
                        log("phase A got SSL_HANDSHAKE bodies=${bodies.size}")
                        sslBodies = bodies
                        if (repliedVersion) { log("phase A jump TLS with seed"); break }
                    }
                    if (repliedVersion && System.currentTimeMillis() - tA > 600 && sslBodies.isNotEmpty()) break
                    // Once the reply is sent, phase A ends at the latest 1000 ms after it began,
                    // even if no handshake bodies have come.
                    if (repliedVersion && System.currentTimeMillis() - tA > 1000) break
                }
            }
            log("phase A total=$total repliedVersion=$repliedVersion sslSeed=${sslBodies.size}")
            updateNotif("AOA · AAP bulk")

            var tlsOk = false
            // aapOk starts as whether the version was answered in phase A; the branches below may
            // change it.
            var aapOk = repliedVersion
            try {
                // (2) Version already answered: wait briefly for SSL_HANDSHAKE.
                //     Otherwise run the full bulk negotiation.
                if (repliedVersion) {
                    if (sslBodies.isEmpty()) {
                        log("AAP version answered — wait ClientHello")
                        // The new buffer is seeded with the bytes kept after the reset, and then
                        // waits up to 2500 ms for handshake bodies.
                        val acc2 = ByteArrayOutputStream().apply { write(acc.toByteArray()) }
                        val t0 = System.currentTimeMillis()
                        while (System.currentTimeMillis() - t0 < 2500 && sslBodies.isEmpty()) {
                            val chunk = io.waitDrain(80)
                            if (chunk.isNotEmpty()) {
                                total += chunk.size
                                acc2.write(chunk)
                                log("AAP post-version RX ${chunk.size}")
                            }
                            // The buffer is rescanned on every pass, including passes that read
                            // nothing, and sslBodies is replaced by the latest scan.
                            val frames = AaAapVersion.scanFrames(acc2.toByteArray(), { log(it) }, "AAP")
                            sslBodies = AaAapVersion.sslBodiesOf(frames)
                        }
                    }
                    aapOk = true
                    log("AAP post-version sslBodies=${sslBodies.size}")
                } else {
                    // No VersionRequest was seen in phase A. The bytes already read are handed
                    // over as the seed, so the negotiation does not lose them. It is capped at
                    // 12s.
                    val nego = AaAapVersion.negotiateBulk(
                        io, { log(it) }, 12_000, acc.toByteArray()
                    )
                    // aapOk takes the negotiation result, while handshake bodies already found in
                    // phase A are kept over those from the negotiation.
                    aapOk = nego.ok
                    if (sslBodies.isEmpty()) sslBodies = nego.sslBodies
                    log("AAP negotiate bulk result=$aapOk sslBodies=${sslBodies.size}")
                }
            } catch (e: Exception) {
                log("AAP negotiate bulk error ${e.message}")
            }

            // (3) TLS handshake carried in AAP frames over bulk.
            updateNotif("AOA · TLS framed bulk")
            // The TLS step runs even when the AAP exchange failed, using whatever seed bodies were
            // gathered and a 12 s limit; only a successful handshake leads to the live session.
            var session: AoaSslSession? = null
            try {
                session = AoaSslSession.fromBulk(this, io) { log(it) }
                tlsOk = session.handshakeFramedBulk(io, 12_000, sslBodies)
                log("TLS framed bulk ok=$tlsOk aap=$aapOk")
                if (!tlsOk) {
                    log("TLS framed bulk fail — raw path skipped (reader owns FD)")
                }
                updateNotif(if (tlsOk) "AOA TLS OK · post-TLS" else "AOA TLS fail · project anyway")
            } catch (e: Exception) {
                log("TLS bulk error ${e.message}")
                updateNotif("AOA TLS error · project anyway")
            }

            // (4) Post-TLS live session on the same io.
            var postOk = false
            if (tlsOk && session != null) {
                updateNotif("AOA · Amni-Drive Live")
                // sessionLive(true) here is matched by sessionLive(false) in the finally block
                // below, whether the live session ends normally or throws.
                CarLink.sessionLive(true)
                try {
                    // The live session is capped at 3,600,000 ms, one hour; the callback builds a
                    // projection engine from the geometry it receives and publishes it through
                    // ProjectionHostService.active.
                    val post = AaPostTls.runLiveSession(io, session, { log(it) }, 3_600_000L) { geom ->
                        AmniProjectionEngine(
                            applicationContext, geom.width, geom.height, geom.dpi, geom.fps,
                            geom.widthMargin, geom.heightMargin
                        ).also { eng ->
                            eng.onLog = { log("proj $it") }
                            ProjectionHostService.active = eng
                        }
                    }
                    // The session counts as good if discovery happened or at least one frame was
                    // received.
                    postOk = post.discovery || post.rxFrames > 0
                    log("POST-TLS session end discovery=${post.discovery} videoCh=${post.videoChannel} rx=${post.rxFrames} notes=${post.notes}")
                    updateNotif("AOA session end · rx=${post.rxFrames}")
                } catch (e: Exception) {
                    log("POST-TLS error ${e.message}")
                } finally {
                    // Drops the shared engine reference once the live session returns or fails, so
                    // the host service does not keep using an ended engine.
                    if (ProjectionHostService.active != null) ProjectionHostService.active = null
                    CarLink.sessionLive(false)
                }
            }

            log("session end totalRX=$total tls=$tlsOk aap=$aapOk post=$postOk bulkAlive=${io.isAlive}")
        } catch (e: Exception) {
            log("session error ${e.message}")
        } finally {
            // sessionRunning is cleared first so tryOpen may open again. The descriptor reference
            // is cleared only if it still points to this pfd, so one stored by a newer open is not
            // wiped. The free-poll is re-armed even in ride mode, where its loop skips polling.
            sessionRunning.set(false)
            io.close()
            if (accessoryFd.compareAndSet(pfd, null)) sniffThread = null
            runCatching { pfd.close() }
            scheduleFreePoll()
        }
    }

    /**
     * getAndSet means each stored descriptor is closed at most once here; the session thread is
     * not stopped directly, though phase A's loop ends when it sees null.
     */
    private fun closeAccessory() {
        sniffThread = null
        accessoryFd.getAndSet(null)?.let { runCatching { it.close() } }
    }

    /**
     * SDK 33+ uses the typed getParcelableExtra; older levels use the deprecated untyped one.
     */
    @Suppress("DEPRECATION")
    private fun readAccessory(intent: Intent): UsbAccessory? =
        if (Build.VERSION.SDK_INT >= 33) intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY, UsbAccessory::class.java)
        else intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY)

    /**
     * Reading the serial throws SecurityException without accessory permission, so it shows as
     * "(no-perm)".
     */
    private fun desc(acc: UsbAccessory?): String {
        acc ?: return "null"
        val sn = try { acc.serial } catch (_: SecurityException) { "(no-perm)" }
        return "mfr=${acc.manufacturer} model=${acc.model} ver=${acc.version} desc=${acc.description} uri=${acc.uri} sn=$sn"
    }

    /**
     * The timestamp is taken at call time so a queued write keeps it. Each line goes to a per-day
     * file, named by the yyyyMMdd format, in internal storage and, when available, in the app's
     * external files directory. runCatching drops the task if logIo was already shut down.
     */
    private fun log(msg: String) {
        Log.i(TAG, msg)
        val ts = System.currentTimeMillis()
        runCatching { logIo.execute {
            try {
                val date = Date(ts)
                val dayStr = dayFmt.format(date)
                val clock = timeFmt.format(date)
                val line = "$clock $msg\n".toByteArray()
                File(filesDir, "aoa_probe").apply { if (!exists()) mkdirs() }.let { dir ->
                    FileOutputStream(File(dir, "probe-$dayStr.log"), true).use { it.write(line) }
                }
                getExternalFilesDir(null)?.let { base ->
                    File(base, "aoa_probe").apply { if (!exists()) mkdirs() }.let { dir ->
                        FileOutputStream(File(dir, "probe-$dayStr.log"), true).use { it.write(line) }
                    }
                }
            } catch (_: Exception) {}
        } }
    }

    /**
     * SimpleDateFormat is not thread-safe; both formatters are used only inside logIo tasks, which
     * run on one thread.
     */
    private val dayFmt = SimpleDateFormat("yyyyMMdd", Locale.US)
    private val timeFmt = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    /**
     * Creating a channel that already exists just updates it, so calling this on every onCreate is
     * harmless; low importance keeps the notification quiet.
     */
    private fun ensureChannel() {
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(CHANNEL, "Amni Wire AOA", NotificationManager.IMPORTANCE_LOW)
        )
    }
    private fun buildNotif(text: String): Notification =
        Notification.Builder(this, CHANNEL)
            .setContentTitle("Amni Wire").setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setOngoing(true).build()

    /**
     * On SDK 34+ startForeground needs explicit service types. The location type is added when the
     * location permission is held. If that call throws, it is retried with the connected-device
     * type alone. The local named ok is true on that failure.
     */
    private fun startCarForeground(text: String) {
        val n = buildNotif(text)
        if (Build.VERSION.SDK_INT >= 34) {
            val types = ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE or
                if (LocationTracker.hasLocationPermission(this)) {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                } else {
                    0
                }
            val ok = runCatching { startForeground(NOTIF_ID, n, types) }.isFailure
            if (ok) startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        } else {
            startForeground(NOTIF_ID, n)
        }
    }
    /**
     * Posting with the same id replaces the foreground notification's text instead of adding a new
     * one.
     */
    private fun updateNotif(text: String) =
        getSystemService(NotificationManager::class.java)!!.notify(NOTIF_ID, buildNotif(text))
    override fun onBind(intent: Intent?): IBinder? = null
}
