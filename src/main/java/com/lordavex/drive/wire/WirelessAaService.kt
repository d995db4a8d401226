/*
 * Runs a foreground service that sets up wireless AA from the head-unit side. A Bluetooth RFCOMM
 * listener trades numbered setup frames with the car, joins the car's Wi-Fi access point and
 * reports the outcome. Meanwhile a TCP accept loop on port 5277 waits for the data connection.
 * Outbound TCP connects can also be started from RFCOMM frames or from the connect intent.
 * Whichever socket first claims the sessionActive flag is handed to AaWireRunner.runSession, and
 * later sockets are closed. Progress goes to the shared state flow and the notification, and
 * onDestroy closes the sockets, the Wi-Fi request and the threads.
 */
package com.lordavex.drive.wire

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.content.ContextCompat
import com.lordavex.drive.map.LocationTracker
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * IHU-side **Wireless Android Auto**. Setup runs over **Bluetooth RFCOMM** on
 * `AA_WIRELESS_UUID`: we send `WifiInfoRequest`, the car answers with **`WifiInfoResponse`**
 * (SSID + key), then we join the car Wi-Fi AP. AA traffic runs over **TCP** —
 * we listen on `:5277` and also connect to the car IP when it comes from RFCOMM/direct tcp intents.
 *
 * Persistent listening: RFCOMM server socket + TCP accept loop always run while foreground.
 */
class WirelessAaService : Service() {

    /**
     * Snapshot published to observers: phase is the readable status and lastLog the latest log
     * line; peer and ssid carry over between updates unless a caller overwrites them.
     */
    data class WirelessState(
        val running: Boolean = false,
        val phase: String = "Stopped",
        val peer: String = "",
        val ssid: String = "",
        val lastLog: String = "",
    )

    companion object {
        const val TAG = "Amni.WirelessAA"
        const val CHANNEL = "amni_wire_wireless"
        const val NOTIF_ID = 7735

        /**
         * Held in the companion, so it outlives each service instance and observers still see the
         * final Stopped state written by onDestroy.
         */
        private val _state = MutableStateFlow(WirelessState())
        val state: StateFlow<WirelessState> = _state

        const val ACTION_START = "com.lordavex.drive.wire.WAA_START"
        const val ACTION_STOP = "com.lordavex.drive.wire.WAA_STOP"
        const val ACTION_CONNECT_TCP = "com.lordavex.drive.wire.WAA_CONNECT_TCP"

        const val EXTRA_HOST = "host"
        const val EXTRA_PORT = "port"

        /**
         * startForegroundService obliges the service to call startForeground promptly, which
         * onCreate does before starting any listener.
         */
        fun start(ctx: Context) {
            ctx.startForegroundService(Intent(ctx, WirelessAaService::class.java).setAction(ACTION_START))
        }

        fun stop(ctx: Context) {
            // runCatching swallows the exception startService can throw when the app is not
            // allowed to start services at that moment.
            runCatching { ctx.startService(Intent(ctx, WirelessAaService::class.java).setAction(ACTION_STOP)) }
        }

        /**
         * The default port matches the inbound listener; the actual connect happens on a worker
         * thread spawned from onStartCommand.
         */
        fun connectTcp(ctx: Context, host: String, port: Int = 5277) {
            ctx.startForegroundService(
                Intent(ctx, WirelessAaService::class.java)
                    .setAction(ACTION_CONNECT_TCP)
                    .putExtra(EXTRA_HOST, host)
                    .putExtra(EXTRA_PORT, port),
            )
        }
    }

    /**
     * running gates every loop and is cleared first in onDestroy; sessionActive lets at most one
     * TCP session run at a time.
     */
    private val running = AtomicBoolean(false)
    private val sessionActive = AtomicBoolean(false)
    /**
     * Kept so onDestroy can close the live session's IO from the main thread and unblock the
     * session thread.
     */
    private val activeIo = AtomicReference<TcpAaIo?>(null)

    /**
     * These handles let onStartCommand restart a listener whose thread has ended.
     */
    private var rfcommThread: Thread? = null
    private var tcpAcceptThread: Thread? = null

    /**
     * Kept so onDestroy can close a server socket from another thread, which makes a blocked
     * accept throw and lets the loop notice running is false.
     */
    private val rfcommServer = AtomicReference<BluetoothServerSocket?>(null)
    private val tcpServer = AtomicReference<java.net.ServerSocket?>(null)
    /**
     * wifiCallback is the callback registered for the car AP request; boundNetwork is that network
     * once available, cleared on loss or release.
     */
    private val wifiCallback = AtomicReference<ConnectivityManager.NetworkCallback?>(null)
    private val boundNetwork = AtomicReference<Network?>(null)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        ensureChannel()
        // From API 34 the foreground type must be passed; the location type is added only when the
        // permission is held, because starting with that type without it throws.
        if (Build.VERSION.SDK_INT >= 34) {
            val types = ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE or
                if (LocationTracker.hasLocationPermission(this)) {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                } else {
                    0
                }
            startForeground(NOTIF_ID, buildNotif("Wireless AA ready (:5277 + BT)"), types)
        } else {
            startForeground(NOTIF_ID, buildNotif("Wireless AA ready (:5277 + BT)"))
        }
        // Must be set before the listeners start, otherwise their while loops would exit at once.
        running.set(true)
        updateState("Listening (BT RFCOMM + TCP :5277)")
        startRfcommListener()
        startTcpServerListener()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // STOP ends the service, CONNECT_TCP spawns one client attempt, and START or a null intent
        // from a sticky restart falls through to reviving dead listeners.
        when (intent?.action) {
            ACTION_STOP -> {
                // stopSelf leads to onDestroy, which does all the teardown.
                stopSelf()
                return START_NOT_STICKY
            }
            ACTION_CONNECT_TCP -> {
                // A missing host becomes empty and the intent is then ignored; a missing port
                // falls back to 5277.
                val host = intent.getStringExtra(EXTRA_HOST)?.trim().orEmpty()
                val port = intent.getIntExtra(EXTRA_PORT, 5277)
                if (host.isNotEmpty()) {
                    // Uses the car AP network when one is bound, otherwise a plain socket;
                    // connectTcpAndRun returns at once if a session is already running.
                    Thread({ connectTcpAndRun(host, port, boundNetwork.get()) }, "waa-direct-tcp").apply {
                        isDaemon = true
                        start()
                    }
                }
                return START_STICKY
            }
        }
        // The != true test also covers a thread that was never created, such as RFCOMM skipped for
        // lacking permission, so a later start retries it.
        if (rfcommThread?.isAlive != true) startRfcommListener()
        if (tcpAcceptThread?.isAlive != true) startTcpServerListener()
        return START_STICKY
    }

    override fun onDestroy() {
        running.set(false)
        runCatching { activeIo.getAndSet(null)?.close() }
        runCatching { rfcommServer.getAndSet(null)?.close() }
        runCatching { tcpServer.getAndSet(null)?.close() }
        releaseWifiNetwork()
        rfcommThread?.interrupt()
        tcpAcceptThread?.interrupt()
        _state.value = WirelessState(running = false, phase = "Stopped")
        super.onDestroy()
    }

    // --- Bluetooth RFCOMM (wireless AA setup channel) -----------------------------------

    @Suppress("DEPRECATION")
    private fun startRfcommListener() {
        // BLUETOOTH_CONNECT is a runtime permission only from API 31, so older devices skip this
        // check.
        if (android.os.Build.VERSION.SDK_INT >= 31 &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH_CONNECT,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Without BT permission only the TCP :5277 listener runs.
            log("BT RFCOMM skipped (BLUETOOTH_CONNECT not granted yet — TCP :5277 still active)")
            return
        }
        // If the adapter is missing or off the thread just ends; a later onStartCommand sees it
        // dead and starts a new one.
        rfcommThread = Thread({
            val bm = getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            val adapter = bm?.adapter
            if (adapter == null || !adapter.isEnabled) {
                log("Bluetooth adapter off — waiting on TCP :5277")
                return@Thread
            }
            // Re-listen after every RFCOMM client disconnects (car may reconnect repeatedly).
            while (running.get()) {
                // Each pass opens a fresh server socket and handles one client inline on this
                // thread, so RFCOMM clients are served one at a time.
                val server = try {
                    adapter.listenUsingRfcommWithServiceRecord(
                        "Android Auto",
                        WirelessAaProto.AA_WIRELESS_UUID,
                    )
                } catch (e: Exception) {
                    // On failure the loop waits 3 s and retries; an interrupt from onDestroy
                    // during the wait breaks out instead.
                    rfcommServer.set(null)
                    if (!running.get()) break
                    log("RFCOMM listen err: ${e.message}")
                    try { Thread.sleep(3000) } catch (interrupted: InterruptedException) { break }
                    continue
                }
                rfcommServer.set(server)
                log("RFCOMM listening on AA Wireless UUID")
                val sock: BluetoothSocket? = try {
                    server.accept()
                } catch (e: Exception) {
                    // accept throws when onDestroy closes the server; running is false by then, so
                    // the loop breaks rather than retrying.
                    runCatching { server.close() }
                    rfcommServer.set(null)
                    if (!running.get()) break
                    log("RFCOMM listen err: ${e.message}")
                    try { Thread.sleep(3000) } catch (interrupted: InterruptedException) { break }
                    continue
                }
                // Closing right after accept means no second client can connect while this one is
                // handled; the next pass reopens it.
                runCatching { server.close() }
                rfcommServer.set(null)
                if (sock == null || !running.get()) continue
                handleRfcommClient(sock)
            }
        }, "waa-rfcomm").apply {
            isDaemon = true
            start()
        }
    }

    @Suppress("DEPRECATION")
    private fun handleRfcommClient(sock: BluetoothSocket) {
        // Falls back to the label car-bt when the remote address cannot be read.
        val peerAddr = runCatching { sock.remoteDevice?.address }.getOrNull() ?: "car-bt"
        updateState("BT connected ($peerAddr)", peer = peerAddr)
        log("RFCOMM peer connected: $peerAddr")
        try {
            val input = sock.inputStream
            val output = sock.outputStream
            // Filled from the car's msg 1 and kept so a TCP client can be launched once the Wi-Fi
            // join in msg 3 succeeds.
            var phoneIp = ""
            var port = 5277

            // Kick off the car with WifiInfoRequest (msgId 2).
            WirelessAaProto.writeFrame(output, 2)
            log("RFCOMM TX WifiInfoRequest")

            // The whole exchange gets 25 s, checked only between frames, so a read already
            // blocking is not cut short by it.
            val deadline = System.currentTimeMillis() + 25_000
            while (running.get() && System.currentTimeMillis() < deadline) {
                // A null frame ends the exchange and the socket is closed in finally.
                val frame = WirelessAaProto.readFrame(input) ?: break
                log("RFCOMM RX msg=${frame.msgId} len=${frame.payload.size}")
                when (frame.msgId) {
                    // The reply (msg 7) carries this device's Wi-Fi IPv4, or echoes the car's
                    // address if none is found; the client is launched now only if the car AP is
                    // already bound, otherwise the address waits for msg 3.
                    1 -> {
                        // Car tells us where to connect (ip/port).
                        val req = WirelessAaProto.parseWifiStartRequest(frame.payload)
                        phoneIp = req.ipAddress
                        port = req.port
                        val phoneLocal = findLocalWifiIpv4()
                        WirelessAaProto.writeFrame(
                            output,
                            7,
                            WirelessAaProto.encodeWifiStartResponse(
                                phoneLocal.ifEmpty { phoneIp },
                                port,
                                0,
                            ),
                        )
                        log("RFCOMM RX WifiStartRequest ip=$phoneIp port=$port")
                        if (phoneIp.isNotEmpty() && boundNetwork.get() != null) {
                            launchTcpClient(phoneIp, port, boundNetwork.get())
                        }
                    }
                    7 -> {
                        // Start response from the car: connect to the address it carries.
                        val req = WirelessAaProto.parseWifiStartRequest(frame.payload)
                        if (req.ipAddress.isNotEmpty()) {
                            launchTcpClient(req.ipAddress, req.port, boundNetwork.get())
                        }
                    }
                    3 -> {
                        // msg 3 carries the SSID, key, security mode and BSSID used by
                        // joinCarWifi.
                        val info = WirelessAaProto.parseWifiInfoResponse(frame.payload)
                        log(
                            "RFCOMM RX WifiInfoResponse ssid=${info.ssid} sec=${info.securityMode} " +
                                "bssid=${info.bssid}",
                        )
                        updateState("Joining car Wi-Fi: ${info.ssid}", peer = peerAddr, ssid = info.ssid)
                        // Blocks this RFCOMM thread for up to 15 s while the platform connects.
                        val net = joinCarWifi(info)
                        // The car gets 0 when a network came back and -1 otherwise, sent as msg 6.
                        val status = if (net != null) 0 else -1
                        WirelessAaProto.writeFrame(
                            output,
                            6,
                            WirelessAaProto.encodeWifiConnectStatus(status),
                        )
                        log("RFCOMM TX WifiConnectStatus=$status")
                        if (net != null) {
                            // After Wi-Fi, tell the car where *we* accept TCP.
                            val phoneLocal = findLocalWifiIpv4()
                            if (phoneLocal.isNotEmpty()) {
                                WirelessAaProto.writeFrame(
                                    output,
                                    1,
                                    WirelessAaProto.encodeWifiStartRequest(phoneLocal, 5277),
                                )
                                log("RFCOMM TX WifiStartRequest phoneIp=$phoneLocal:5277")
                            }
                            // For example, if an earlier msg 1 gave port 5288, the client now
                            // dials that address on port 5288 over the joined network.
                            if (phoneIp.isNotEmpty()) launchTcpClient(phoneIp, port, net)
                            // After a successful join the RFCOMM exchange ends; finally closes the
                            // socket and the outer loop listens again.
                            break
                        }
                    }
                    4 -> {
                        // The version the car sends in msg 4 is echoed back as msg 5 with the same
                        // major and minor plus 0.
                        val ver = WirelessAaProto.parseWifiVersion(frame.payload)
                        WirelessAaProto.writeFrame(
                            output,
                            5,
                            WirelessAaProto.encodeWifiVersionResponse(ver.major, ver.minor, 0),
                        )
                        log("RFCOMM TX WifiVersionResponse ${ver.major}.${ver.minor}")
                    }
                    else -> { /* ignore unknown */ }
                }
            }
        } catch (e: Exception) {
            log("RFCOMM session err: ${e.message}")
        } finally {
            // Runs on every exit path so the listen loop can reopen the server for the next car
            // connection.
            runCatching { sock.close() }
        }
    }

    /**
     * Connect to the car AP using [WirelessAaProto.WifiInfoResponse]. API 29+ uses [WifiNetworkSpecifier].
     * Returns a bound [Network] (socketFactory for TCP) or null.
     */
    private fun joinCarWifi(info: WirelessAaProto.WifiInfoResponse): Network? {
        // Below API 29 or with a blank SSID no join is tried, and the caller reports status -1.
        if (android.os.Build.VERSION.SDK_INT < 29 || info.ssid.isBlank()) return null
        // Drops any earlier request first so only one callback is registered at a time.
        releaseWifiNetwork()
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val specBuilder = WifiNetworkSpecifier.Builder().setSsid(info.ssid)
        if (info.key.isNotEmpty()) {
            // A securityMode of 10 sets the key as a WPA3 passphrase and any other value as WPA2;
            // an empty key sets no passphrase.
            if (info.securityMode == 10) {
                @Suppress("DEPRECATION")
                specBuilder.setWpa3Passphrase(info.key)
            } else {
                specBuilder.setWpa2Passphrase(info.key)
            }
        }
        if (info.bssid.isNotBlank()) {
            // A BSSID that fails to parse is ignored and the match relies on the SSID alone.
            runCatching {
                specBuilder.setBssid(android.net.MacAddress.fromString(info.bssid))
            }
        }
        // NetworkRequest.Builder includes the INTERNET capability by default; removing it lets an
        // access point without internet access satisfy the request.
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specBuilder.build())
            .build()
        // Released by either onAvailable or onUnavailable, whichever comes first.
        val latch = CountDownLatch(1)
        val holder = AtomicReference<Network?>(null)
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                holder.set(network)
                // Also stored in the shared field so RFCOMM frames and the connect intent can
                // route TCP over this network.
                boundNetwork.set(network)
                latch.countDown()
            }

            override fun onUnavailable() {
                latch.countDown()
            }

            override fun onLost(network: Network) {
                // compareAndSet clears the field only if the lost network is still the bound one,
                // so a newer network is not wiped.
                if (boundNetwork.compareAndSet(network, null)) log("Car Wi-Fi AP lost")
            }
        }
        // Stored before requesting so releaseWifiNetwork can unregister it even when the wait
        // times out.
        wifiCallback.set(cb)
        return try {
            cm.requestNetwork(request, cb)
            // The await result is not checked; on timeout holder is still null and null is
            // returned while the request stays registered.
            latch.await(15, TimeUnit.SECONDS)
            holder.get()
        } catch (e: Exception) {
            log("WifiNetworkSpecifier join err: ${e.message}")
            null
        }
    }

    private fun releaseWifiNetwork() {
        // Without a registered callback there is nothing to release, and boundNetwork is left
        // untouched.
        val cb = wifiCallback.getAndSet(null) ?: return
        boundNetwork.set(null)
        runCatching {
            (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                .unregisterNetworkCallback(cb)
        }
    }

    // --- TCP :5277 ----------------------------------------------------------------------

    private fun startTcpServerListener() {
        // The outer loop rebinds after any error; the inner loop accepts clients until the socket
        // is closed or running is cleared.
        tcpAcceptThread = Thread({
            while (running.get()) {
                var server: java.net.ServerSocket? = null
                try {
                    server = java.net.ServerSocket()
                    // Must be set before bind so a rebind soon after a previous close is not
                    // refused by connections still lingering on the port.
                    server.reuseAddress = true
                    server.bind(InetSocketAddress(5277))
                    tcpServer.set(server)
                    log("Wireless AA TCP server listening on :5277")
                    while (running.get() && !server.isClosed) {
                        val client = server.accept()
                        val peer = client.remoteSocketAddress?.toString().orEmpty()
                        log("Wireless AA TCP inbound from $peer")
                        // This early check is a shortcut; runTcpSession claims the flag
                        // atomically, so two racing clients end with one closed.
                        if (!sessionActive.get()) {
                            Thread({ runTcpSession(client, "WAA-IN($peer)") }, "waa-session-in").apply {
                                isDaemon = true
                                start()
                            }
                        } else {
                            log("Wireless AA already active — closing duplicate inbound $peer")
                            runCatching { client.close() }
                        }
                    }
                    // Reached when the inner loop exits normally, for instance after running is
                    // cleared.
                    runCatching { server?.close() }
                } catch (e: Exception) {
                    // After onDestroy closes the socket running is false, so no wait happens;
                    // otherwise the loop waits 2 s and rebinds.
                    if (running.get()) {
                        log("TCP :5277 server err: ${e.message}")
                        try {
                            Thread.sleep(2000)
                        } catch (interrupted: InterruptedException) {
                            runCatching { server?.close() }
                            tcpServer.set(null)
                            break
                        }
                    }
                    runCatching { server?.close() }
                }
                tcpServer.set(null)
            }
        }, "waa-tcp-accept").apply {
            isDaemon = true
            start()
        }
    }

    private fun launchTcpClient(host: String, port: Int, net: Network?) {
        Thread({ connectTcpAndRun(host, port, net) }, "waa-tcp-client").apply {
            isDaemon = true
            start()
        }
    }

    /**
     * The definitive one-session check is the compareAndSet in runTcpSession; this just avoids a
     * needless connect.
     */
    private fun connectTcpAndRun(host: String, port: Int, net: Network?) {
        if (sessionActive.get()) return
        updateState("Connecting TCP $host:$port…", peer = "$host:$port")
        log("Wireless AA TCP connect -> $host:$port (boundNet=${net != null})")
        var sock: Socket? = null
        try {
            // The bound network's socket factory routes the connection over the car AP even when
            // it is not the default network; without one, default routing applies.
            sock = net?.socketFactory?.createSocket() ?: Socket()
            // Connect gives up after 8 s and the failure shows up in the state phase.
            sock.connect(InetSocketAddress(host, port), 8000)
            runTcpSession(sock, "WAA-OUT($host:$port)")
        } catch (e: Exception) {
            runCatching { sock?.close() }
            log("TCP connect $host:$port failed: ${e.message}")
            updateState("Connect failed: ${e.message}")
        }
    }

    private fun runTcpSession(sock: Socket, tag: String) {
        // Only the caller that flips the flag from false to true runs a session; any other socket
        // is closed here.
        if (!sessionActive.compareAndSet(false, true)) {
            runCatching { sock.close() }
            return
        }
        // Wraps the socket and sends its log lines through this service's log.
        val io = TcpAaIo(sock) { log(it) }
        activeIo.set(io)
        CarLink.sessionLive(true)
        try {
            // Blocks until the session ends; each phase change updates both the state flow and the
            // notification.
            val result = AaWireRunner.runSession(
                this,
                io,
                tag,
                { phase ->
                    updateState(phase, peer = tag)
                    updateNotif(phase)
                },
                { log(it) },
            )
            updateState("Session ended (rx=${result.rxFrames}) · listening", peer = "")
            updateNotif("Wireless AA listening (:5277 + BT)")
        } finally {
            // activeIo is cleared only if it still holds this io, and the flag is freed last, so a
            // new session cannot start before cleanup ends.
            CarLink.sessionLive(false)
            activeIo.compareAndSet(io, null)
            io.close()
            sessionActive.set(false)
        }
    }

    /**
     * Takes the first IPv4 that is not loopback on an up interface named wlan, ap or p2p; returns
     * an empty string if none is found or enumeration throws.
     */
    private fun findLocalWifiIpv4(): String {
        return runCatching {
            NetworkInterface.getNetworkInterfaces()
                ?.toList()
                .orEmpty()
                .asSequence()
                .filter { it.isUp && !it.isLoopback && (it.name.startsWith("wlan") || it.name.startsWith("ap") || it.name.startsWith("p2p")) }
                .flatMap { it.inetAddresses.toList().asSequence() }
                .filterIsInstance<Inet4Address>()
                .firstOrNull { !it.isLoopbackAddress }
                ?.hostAddress
                .orEmpty()
        }.getOrDefault("")
    }

    /**
     * Every log line also becomes lastLog in the shared state.
     */
    private fun log(msg: String) {
        Log.i(TAG, msg)
        _state.update { it.copy(lastLog = msg) }
    }

    /**
     * Defaults keep the previous peer and ssid, and running is copied from the flag on each call.
     */
    private fun updateState(
        phase: String,
        peer: String = _state.value.peer,
        ssid: String = _state.value.ssid,
    ) {
        _state.update { it.copy(
            running = running.get(),
            phase = phase,
            peer = peer,
            ssid = ssid,
        ) }
    }

    /**
     * Must exist before startForeground posts the notification; low importance keeps it silent.
     */
    private fun ensureChannel() {
        val mgr = getSystemService(NotificationManager::class.java)!!
        mgr.createNotificationChannel(
            NotificationChannel(CHANNEL, "Amni Wire Wireless AA", NotificationManager.IMPORTANCE_LOW),
        )
    }

    private fun buildNotif(text: String): Notification =
        Notification.Builder(this, CHANNEL)
            .setContentTitle("Amni-Drive Wireless AA")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setOngoing(true)
            .build()

    /**
     * Errors while posting are ignored so a failed notification never stops a session callback.
     */
    private fun updateNotif(text: String) {
        runCatching {
            getSystemService(NotificationManager::class.java)!!.notify(NOTIF_ID, buildNotif(text))
        }
    }
}
