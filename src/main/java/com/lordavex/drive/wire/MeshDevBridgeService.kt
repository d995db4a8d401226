/*
 * Runs a foreground service that hosts a small HTTP/1.1 server on a fixed TCP port, answering each
 * connection with status JSON, log text or logcat output, or by launching app actions. onCreate
 * posts the notification and calls startServer, which spawns one accept thread, and every accepted
 * socket gets its own daemon thread running handleClient. handleClient reads the request line,
 * drops the headers, checks the query token against the one persisted in shared preferences, then
 * dispatches through a when chain to writers that emit one full response with Connection: close.
 * The running flag is shared between the lifecycle callbacks and the accept loop, and closing the
 * server socket in onDestroy is what ends that loop.
 */
package com.lordavex.drive.wire

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.IBinder
import android.util.Log
import com.lordavex.drive.AmniDriveApp
import com.lordavex.drive.LinkActivity
import com.lordavex.drive.MainActivity
import com.lordavex.drive.config.ConfigStore
import com.lordavex.drive.config.DriveConfig
import com.lordavex.drive.launcher.CarApps
import com.lordavex.drive.map.LocationTracker
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * In-app HTTP API to read probe logs, trigger actions and read status.
 *
 *   GET  /token                             → access token (loopback, or with ?token=)
 *   GET  /health
 *   GET  /status                            → mode + gearhead + port states
 *   GET  /logs/probe                        → AoaProbe log text
 *   GET  /logs/watch                        → AaSessionWatch log text
 *   GET  /logcat?tag=Amni                   → dump filtered logcat
 *   POST /action/mode
 *   POST /action/claim-own                  → AoaProbeService.claim
 *   POST /action/open-nav                   → MainActivity Nav
 *   POST /action/open-link                  → LinkActivity
 *   POST /action/watch-tick                 → AaSessionWatchService.tick
 *
 * Auth: ?token= (match GET /token).
 */
class MeshDevBridgeService : Service() {

    /**
     * Set by startServer and cleared in onDestroy; the thread is never joined, so it exits on its
     * own once accept fails.
     */
    private var serverThread: Thread? = null
    private var server: ServerSocket? = null
    /**
     * Guards against a second server: only the caller that flips it from false to true binds the
     * port. It is reset on bind failure so a later onStartCommand can try again.
     */
    private val running = AtomicBoolean(false)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        ensureChannel()
        // A service launched through startForegroundService, as the companion start does, must
        // call startForeground promptly, so this runs before any socket work.
        startForeground(NOTIF_ID, buildNotif("Mesh bridge :$PORT"))
        startServer()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The companion stop sends this action, which turns a start request into a stop.
        if (intent?.action == ACTION_STOP) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Rebinds only if the earlier server thread failed and cleared the flag; an already
        // listening server is left alone.
        if (!running.get()) startServer()
        return START_STICKY
    }

    override fun onDestroy() {
        // The flag is cleared before the socket closes, so the accept loop sees false or breaks on
        // the resulting accept exception.
        running.set(false)
        runCatching { server?.close() }
        serverThread = null
        super.onDestroy()
    }

    private fun startServer() {
        if (!running.compareAndSet(false, true)) return
        serverThread = Thread({
            try {
                // Binds every interface on PORT; if the port is taken this throws and falls to the
                // catch below.
                val ss = ServerSocket(PORT)
                server = ss
                // Only the first 8 characters of the token go to the log.
                log("MeshDevBridge listening 0.0.0.0:$PORT token=${token().take(8)}" + "" + localIps().joinToString())
                updateNotif("Mesh :$PORT · ${localIps().firstOrNull() ?: "?"}")
                while (running.get()) {
                    // accept fails once the socket is closed; leave the loop quietly
                    val cli = try { ss.accept() } catch (e: Exception) { break }
                    // One unpooled thread per connection; daemon so open clients do not keep the
                    // process alive.
                    Thread({ handleClient(cli) }, "mesh-bridge-cli").apply {
                        isDaemon = true
                        start()
                    }
                }
            } catch (e: Exception) {
                log("server fail: ${e.message}")
                // Clearing the flag here lets onStartCommand start a fresh server later.
                running.set(false)
            } finally {
                // Runs on both failure and normal loop exit, so the socket is closed even when
                // onDestroy did not close it.
                runCatching { server?.close() }
            }
        }, "mesh-dev-bridge").apply { isDaemon = true; start() }
    }

    private fun handleClient(sock: Socket) {
        try {
            // After 15 seconds with no data, readLine throws, the catch below logs it and finally
            // closes the socket.
            sock.soTimeout = 15_000
            val reader = BufferedReader(InputStreamReader(sock.getInputStream(), Charsets.UTF_8))
            // A connection that closes before sending a line gets no response; finally still
            // closes it.
            val line = reader.readLine() ?: return
            val parts = line.split(*charArrayOf())
            // A request line with fewer than two parts gets a 400, which writeText labels with its
            // generic status text.
            if (parts.size < 2) { writeText(sock, 400, "bad request"); return }
            val method = parts[0]
            val rawPath = parts[1]
            // drain headers
            var h: String?
            do { h = reader.readLine() } while (h != null && h.isNotEmpty())

            // The path is everything before the first '?'; parseQuery handles the part after it
            // separately.
            val qIdx = rawPath.indexOf('?')
            val query = parseQuery(rawPath)
            val path = if (qIdx >= 0) rawPath.substring(0, qIdx) else rawPath
            val tok = query["token"] ?: query[""]
            // True only when the peer connected over a loopback address, such as from the device
            // itself.
            val localPeer = sock.inetAddress?.isLoopbackAddress == true
            // Routes that skip the token: GET /health, GET /, and GET /token from loopback only.
            // For example, GET /token from another host without a token falls to the 401 below.
            val open = method == "GET" && (path == "/health" || path == "/" || (path == "/token" && localPeer))
            // Any request carrying the stored token passes, whatever its method or path.
            val ok = tok == token() || open

            if (!ok) {
                writeText(sock, 401, "unauthorized · pass ?token=…")
                return
            }
            // /health / / allowed without token; /token without token only from loopback

            when {
                method == "GET" && path == "/health" ->
                    writeJson(sock, 200, "{\"ok\":true,\"port\":$PORT,\"ver\":\"" + appVersion() + "" + jsonArr(localIps()) + "}")

                method == "GET" && path == "/status" ->
                    writeJson(sock, 200, statusJson())

                method == "GET" && path == "" ->
                    writeJson(sock, 200, ownJson())

                method == "GET" && path == "/logs/watch" ->
                    writeText(sock, 200, tailLog("watch"), "text/plain")

                method == "GET" && path == "/logs/probe" ->
                    writeText(sock, 200, tailLog("probe"), "text/plain")

                // Without a tag query value the filter falls back to "Amni".
                method == "GET" && path == "/logcat" ->
                    writeText(sock, 200, dumpLogcat(query["tag"] ?: "Amni"), "text/plain")

                // No CORS header: a web page must not read the token it could then act with.
                method == "GET" && path == "/token" ->
                    writeText(sock, 200, token(), "text/plain", cors = false)

                // Launch failures are swallowed by runCatching, so the reply reports ok even when
                // no activity opened. NEW_TASK is required to start an activity from a service
                // context.
                method == "POST" && path == "/action/open-nav" -> {
                    runCatching {
                        startActivity(MainActivity.openNavIntent(this).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                    writeJson(sock, 200, """{"ok":true,"action":"open-nav"}""")
                }

                method == "POST" && path == "/action/open-link" -> {
                    runCatching {
                        startActivity(Intent(this, LinkActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                    writeJson(sock, 200, """{"ok":true,"action":"open-link"}""")
                }

                // The mode comes from the query, is passed through DriveConfig.normalizePath, then
                // written with runBlocking, which blocks only this client's own thread; the
                // normalized value is echoed back.
                method == "POST" && path == "/action/mode" -> {
                    val m = DriveConfig.normalizePath(query[""] ?: query["mode"])
                    runBlocking { ConfigStore(this@MeshDevBridgeService).setAaPathMode(m) }
                    writeJson(sock, 200, """{"ok":true,"mode":"$m"}""")
                }

                // The stored path mode is written before AoaProbeService.claim is called, so the
                // claim runs after the new mode is saved.
                method == "POST" && path == "/action/claim-own" -> {
                    runBlocking {
                        ConfigStore(this@MeshDevBridgeService).setAaPathMode("")
                    }
                    AoaProbeService.claim(this)
                    writeJson(sock, 200, """{"ok":true,"action":"claim-own","warn":"may disrupt wifi adb","wall":"AuthComplete status=-3 until host identity"}""")
                }

                method == "POST" && path == "/action/watch-tick" -> {
                    AaSessionWatchService.tick(this)
                    writeJson(sock, 200, """{"ok":true,"action":"watch-tick"}""")
                }

                method == "GET" && path == "/" ->
                    writeText(sock, 200, helpHtml(), "text/html")

                else -> writeText(sock, 404, "not found: $path")
            }
        } catch (e: Exception) {
            log("client err: ${e.message}")
        } finally {
            runCatching { sock.close() }
        }
    }

    /**
     * Builds the /status JSON by string concatenation from a snapshot taken at call time. If
     * reading the config throws, the mode falls back to "ride".
     */
    private fun statusJson(): String {
        val mode = runCatching { runBlocking { ConfigStore(this@MeshDevBridgeService).config.first().aaPathMode } }.getOrDefault("ride")
        val gh = gearheadAlive()
        val gc = gearheadCarSession()
        val acc = accessoryPresent()
        val ips = localIps()
        // Reads the current value of the perf stats flow; later frames do not change this reply.
        val perf = AaPostTls.perfStats.value
        val locPerm = LocationTracker.hasLocationPermission(this@MeshDevBridgeService)
        // Null when the application is not AmniDriveApp, when it has no tracker, or when there is
        // no fix yet; hasFix and locProvider follow from it.
        val loc = (application as? AmniDriveApp)?.tracker?.location?.value
        // The shown-apps map is rendered as comma-joined key=value pairs.
        val carApps = CarApps.shown.value.entries.joinToString(",") { "${it.key}=${it.value}" }
        return "{\"ok\":true,\"mode\":\"" + mode + "\",\"gearhead\":" + gh + ",\"gearheadCar\":" + gc +
            ",\"accessory\":" + acc + "" + appVersion() + "" + jsonArr(ips) +
            ",\"port\":" + PORT + ",\"adbSafe\":" + (mode != "") + "" + locPerm +
            ",\"hasFix\":" + (loc != null) + ",\"locProvider\":\"" + (loc?.provider ?: "none") +
            "\",\"videoFps\":" + perf.videoFps + ",\"videoDrops\":" + perf.videoDrops +
            ",\"unacked\":" + perf.videoUnacked + ",\"avgFrameBytes\":" + perf.avgFrameBytes +
            ",\"touches\":" + perf.touches +
            ",\"ownWall\":\"AuthComplete-3\",\"replacement\":\"link+ride\",\"carAppEngine\":" + CarApps.ready.value +
            "" + carApps + "\"}"
    }

    /**
     * Chooses the "next" hint in order: gearheadAlive true gives RIDE; otherwise an attached
     * accessory gives OWN; otherwise LINK. For example, gh=false and acc=true yields the OWN text.
     */
    private fun ownJson(): String {
        val mode = runCatching { runBlocking { ConfigStore(this@MeshDevBridgeService).config.first().aaPathMode } }.getOrDefault("ride")
        val gh = gearheadAlive()
        val acc = accessoryPresent()
        return """{"ok":true,"mode":"$mode","gearhead":$gh,"accessory":$acc,"wall":"AuthComplete status=-3 after TLS (factory host identity). No stolen Google certs.","next":"${if (gh) "RIDE: gearhead alive · open Amni NAV surface (full UI paint)" else if (acc && !gh) "OWN: accessory free · claim-own may open AOA (kills wifi adb risk)" else "LINK: no accessory · Amni Link host/receiver is the open gearhead replacement"}","tracks":["ride-surface","own-wire-lab","amni-link"],"docs":["docs/research/11_dual_path_ride_and_own.md","docs/research/13_auth_complete_status_minus3_cert_wall.md","docs/research/14_gearhead_replacement_tracks.md"],"ver":"${appVersion()}"}"""
    }

    /**
     * Static page served for GET / without a token, listing the routes.
     */
    private fun helpHtml() = """<html><body style="font-family:monospace;background:#0a0b0e;color:#0f9;padding:16px">
<h2>Amni Mesh Dev Bridge</h2>
<p>Auth: ?token=TOKEN on every request</p>
<ul>
<li>GET /health /status /own /logs/watch /logs/probe /logcat?tag=Amni</li>
<li>POST /action/open-nav /action/open-link /action/mode?v=ride|own|auto /action/claim-own /action/watch-tick</li>
</ul>
<p>RIDE = gearhead holds certs · Amni paints surface. OWN = wire host (Auth -3 wall). LINK = open AA replacement for Android HUs.</p>
</body></html>"""

    /**
     * Looks for a log file named from the kind and the current day, first under internal files,
     * then under app external files; the first one that exists wins.
     */
    private fun tailLog(kind: String): String {
        val day = SimpleDateFormat("", Locale.US).format(Date())
        val candidates = listOf(
            File(filesDir, "aoa_probe/$kind-$day.log"),
            File(getExternalFilesDir(null), "aoa_probe/$kind-$day.log"),
        )
        // With neither file present, a short message naming the kind is returned instead of an
        // error.
        val f = candidates.firstOrNull { it.exists() } ?: return "" + kind + " log yet)"
        // Only the last 48,000 characters are sent, although the whole file is read first. Read
        // errors come back as response text.
        return runCatching { f.readText().takeLast(48_000) }.getOrElse { "err ${it.message}" }
    }

    /**
     * Runs logcat with the requested tag plus three fixed app tags at verbose level, capped by the
     * count argument.
     */
    private fun dumpLogcat(tag: String): String {
        return try {
            val p = Runtime.getRuntime().exec(
                arrayOf("logcat", "", "", "250", "", tag + "", "Amni.AaWatch:V", "Amni.AoaProbe:V", "Amni.MeshBridge:V"),
            )
            // Reading stdout fully before waitFor keeps the child from stalling on a full output
            // pipe.
            val out = p.inputStream.bufferedReader().readText()
            p.waitFor()
            // Blank output becomes a placeholder so the client never gets an empty body.
            out.ifBlank { "(empty logcat)" }
        } catch (e: Exception) {
            "logcat err: ${e.message}"
        }
    }

    /**
     * Runs an external command and returns its stdout lines. Any exception yields an empty list,
     * so the callers below then report false unless CarLink says otherwise.
     */
    private fun gearheadProcs(): List<String> = try {
        val p = Runtime.getRuntime().exec(arrayOf("", "", ""))
        val out = p.inputStream.bufferedReader().use { it.readLines() }
        runCatching { p.waitFor() }
        out
    } catch (e: Exception) {
        emptyList()
    }

    /**
     * The CarLink flag short-circuits; otherwise a new process is spawned and its lines scanned,
     * so one /status call can spawn two processes.
     */
    private fun gearheadAlive(): Boolean {
        if (CarLink.connected) return true
        return gearheadProcs().any { it.contains("projection.gearhead") }
    }

    private fun gearheadCarSession(): Boolean {
        if (CarLink.projecting) return true
        return gearheadProcs().any { it.contains("gearhead:car") || it.contains("gearhead:projection") }
    }

    /**
     * False when no accessory is attached, when the list is null or when the USB service call
     * throws.
     */
    private fun accessoryPresent(): Boolean = runCatching {
        val um = getSystemService(USB_SERVICE) as UsbManager
        um.getAccessoryList()?.isNotEmpty() == true
    }.getOrDefault(false)

    /**
     * Collects IPv4 addresses of interfaces that are up and not loopback. An enumeration exception
     * keeps whatever was gathered so far, and distinct drops repeats across interfaces.
     */
    private fun localIps(): List<String> {
        val out = mutableListOf<String>()
        try {
            for (iface in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!iface.isUp || iface.isLoopback) continue
                for (addr in Collections.list(iface.inetAddresses)) {
                    if (addr is Inet4Address && !addr.isLoopbackAddress()) {
                        addr.hostAddress?.let { out += it }
                    }
                }
            }
        } catch (e: Exception) {
        }
        return out.distinct()
    }

    /**
     * Returns the persisted token, creating one from 16 SecureRandom bytes when the stored value
     * is missing or blank. apply writes asynchronously, but the in-memory preferences update at
     * once, so the next call in this process reads the same token.
     */
    private fun token(): String {
        val p = getSharedPreferences(PREFS, MODE_PRIVATE)
        var t = p.getString(KEY_TOKEN, null)
        if (t.isNullOrBlank()) {
            t = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "".format(it) }
            p.edit().putString(KEY_TOKEN, t).apply()
        }
        return t
    }

    /**
     * Pairs without '=' are dropped; keys and values are URL-decoded as UTF-8. On duplicate keys
     * the later pair wins, since toMap keeps the last value.
     */
    private fun parseQuery(raw: String): Map<String, String> {
        val q = raw.substringAfter('?', "")
        if (q.isEmpty()) return emptyMap()
        return q.split(*charArrayOf()).mapNotNull { kv ->
            val i = kv.indexOf('=')
            if (i < 0) null else URLDecoder.decode(kv.substring(0, i), "UTF-8") to
                URLDecoder.decode(kv.substring(i + 1), "UTF-8")
        }.toMap()
    }

    /**
     * Quotes each entry after removing any double-quote characters inside it; an empty list gives
     * [].
     */
    private fun jsonArr(list: List<String>): String =
        list.joinToString(prefix = "[", postfix = "]") { "\"${it.replace("\"", "")}\"" }

    private fun writeJson(sock: Socket, code: Int, body: String) = writeText(sock, code, body, "application/json")

    /**
     * Writes one complete response but leaves the socket open; handleClient's finally closes it.
     * Content-Length counts UTF-8 bytes, not characters: the middle dot in the 401 body is one
     * character but two bytes.
     */
    private fun writeText(sock: Socket, code: Int, body: String, type: String = "text/plain", cors: Boolean = true) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        val status = when (code) { 200 -> ""; 401 -> "Unauthorized"; 404 -> "Not Found"; else -> "Err" }
        // The wildcard CORS header is sent by default; only /token passes cors=false.
        val head = "HTTP/1.1 $code $status\r\nContent-Type: $type; charset=utf-8\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n" +
            (if (cors) "Access-Control-Allow-Origin: *\r\n" else "") + "\r\n"
        val o = sock.getOutputStream()
        o.write(head.toByteArray(Charsets.US_ASCII)); o.write(bytes); o.flush()
    }

    /**
     * Uses the flags API on SDK 33+ and longVersionCode on 28+, producing "name (code)", or "?" if
     * the lookup throws.
     */
    private fun appVersion(): String = try {
        val pi = if (Build.VERSION.SDK_INT >= 33) packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
        else @Suppress("DEPRECATION") packageManager.getPackageInfo(packageName, 0)
        "${pi.versionName} (${if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()})"
    } catch (e: Exception) {
        "?"
    }

    private fun log(msg: String) { Log.i(TAG, msg) }

    private fun ensureChannel() {
        // Creating a channel whose id already exists does not add a second one, so calling this on
        // each onCreate is harmless.
        val nm = getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "Amni Mesh Dev Bridge", NotificationManager.IMPORTANCE_LOW))
    }

    private fun buildNotif(text: String): Notification = Notification.Builder(this, CHANNEL)
        .setContentTitle("Amni Mesh Bridge")
        .setContentText(text)
        .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
        .setOngoing(true)
        .build()

    /**
     * Reposting under the same NOTIF_ID replaces the foreground notification's text instead of
     * adding another.
     */
    private fun updateNotif(text: String) {
        getSystemService(NotificationManager::class.java)!!.notify(NOTIF_ID, buildNotif(text))
    }

    companion object {
        const val TAG = "Amni.MeshBridge"
        const val CHANNEL = "amni_mesh_bridge"
        const val NOTIF_ID = 7740
        /**
         * Used both for binding and in the health and status replies.
         */
        const val PORT = 7931
        const val ACTION_STOP = "com.lordavex.drive.wire.MESH_STOP"
        const val PREFS = "amni_mesh_bridge"
        const val KEY_TOKEN = "token"

        fun start(ctx: Context) {
            // Starting this way obliges onCreate to call startForeground, which it does first.
            ctx.startForegroundService(Intent(ctx, MeshDevBridgeService::class.java))
        }

        /**
         * Delivers ACTION_STOP so onStartCommand calls stopSelf, then also requests stopService
         * directly.
         */
        fun stop(ctx: Context) {
            ctx.startService(Intent(ctx, MeshDevBridgeService::class.java).setAction(ACTION_STOP))
            ctx.stopService(Intent(ctx, MeshDevBridgeService::class.java))
        }

        /**
         * Same lazy creation as the instance token(), on the same prefs file and key, so both
         * return one shared token once it is stored.
         */
        fun token(ctx: Context): String {
            val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            var t = p.getString(KEY_TOKEN, null)
            if (t.isNullOrBlank()) {
                t = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "".format(it) }
                p.edit().putString(KEY_TOKEN, t).apply()
            }
            return t
        }
    }
}
