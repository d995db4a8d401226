/*
 * Builds privacy-scrubbed diagnostic reports and sends them out of the app. breadcrumb feeds a
 * rolling in-memory buffer of lines. captureReport writes that buffer to a file under filesDir,
 * along with device and subsystem state, any stack trace and a bounded logcat dump. On an uncaught
 * exception, the handler set by install captures a report, posts a shortened summary from a
 * background thread, shows a notification and opens the crash screen, then waits briefly before
 * passing the crash on. Shared preferences record the newest unsent crash file and the last
 * uploaded one, and emailReport hands a report to a mail app and clears the unsent marker.
 */
package com.lordavex.drive.diag

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import com.lordavex.drive.launcher.CarApps
import com.lordavex.drive.media.MediaSessionBridge
import com.lordavex.drive.ui.CrashReportActivity
import com.lordavex.drive.wire.AaAudioStreamer
import com.lordavex.drive.wire.AaCertStore
import com.lordavex.drive.wire.AaPostTls
import com.lordavex.drive.wire.WirelessAaService
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.concurrent.TimeUnit

/**
 * Uncaught crash + bug report pipeline.
 *
 * On uncaught exception:
 *   1. capture privacy-scrubbed report
 *   2. POST short summary to the feedback gateway
 *   3. show native notification + open CrashReportActivity
 *
 * On manual "Report Bug": same capture + email composer.
 */
object CrashReporter {

    private const val PREFS = "amni_diag"
    private const val KEY_UNSENT = "unsent_crash_path"
    private const val KEY_UPLOADED = "uploaded_crash_path"
    private const val CHANNEL_ID = "amni_crash_alerts"
    private const val NOTIF_ID = 7747
    /**
     * Cap on stored breadcrumb lines: once the buffer is full, each new line evicts the oldest, so
     * after 300 calls it holds calls 31 through 300.
     */
    private const val MAX_RING = 270
    /**
     * Every read and write synchronizes on this deque, because breadcrumbs can arrive from any
     * thread while captureReport joins them.
     */
    private val ring = ArrayDeque<String>(MAX_RING)
    /**
     * Set by install so a repeated call returns early instead of wrapping the handler a second
     * time.
     */
    @Volatile
    private var installed = false

    const val SUPPORT_EMAIL = LogScrubber.SUPPORT_EMAIL

    /** Feedback gateway that takes crash summaries; tests point it at a local stand-in. */
    @Volatile
    var gatewayUrl = "https://feedback-gateway.example/feedback"

    fun breadcrumb(tag: String, msg: String) {
        // The message is scrubbed before storage, so the buffer never holds the raw text; only the
        // timestamp and tag stay unscrubbed.
        val line = "${Instant.now()} [$tag] ${LogScrubber.scrub(msg)}"
        synchronized(ring) {
            if (ring.size >= MAX_RING) ring.removeFirst()
            ring.addLast(line)
        }
    }

    fun install(appCtx: Context) {
        if (installed) return
        installed = true
        // The earlier handler is kept so the crash still reaches it after the report work; when
        // there is none, the process is killed directly below.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                val report = captureReport(
                    ctx = appCtx,
                    kind = "CRASH",
                    throwable = throwable,
                    threadName = thread.name,
                )
                val summary = buildGatewaySummary("CRASH", throwable, report)
                // The upload gets its own thread so a slow network call can hold this dying thread
                // only for the join window; markUploaded runs only after a 2xx response.
                val uploadThread = Thread({
                    if (uploadGatewaySummary(summary)) markUploaded(appCtx, report)
                }, "amni-crash-upload")
                uploadThread.start()
                runCatching { notifyAndOpenCrashUi(appCtx, report) }
                // Give the upload a short window before handing off to the previous handler
                runCatching { uploadThread.join(1700) }
            }
            // With no earlier handler, the process is killed and then exits with status 10.
            prev?.uncaughtException(thread, throwable)
                ?: run {
                    android.os.Process.killProcess(android.os.Process.myPid())
                    kotlin.system.exitProcess(10)
                }
        }
    }

    /**
     * Returns the file recorded by the last crash capture, or null when none was recorded or that
     * file no longer exists or is empty.
     */
    fun latestUnsent(ctx: Context): File? {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val path = prefs.getString(KEY_UNSENT, null) ?: return null
        val f = File(path)
        return f.takeIf { it.exists() && it.length() > 0 }
    }

    fun dismissUnsent(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().remove(KEY_UNSENT).apply()
    }

    /**
     * True only when this exact absolute path was the last one marked, so marking a newer report
     * makes older files read as not uploaded.
     */
    fun isUploaded(ctx: Context, file: File): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_UPLOADED, null) == file.absolutePath

    fun markUploaded(ctx: Context, file: File) {
        // commit writes synchronously, so the mark is stored before the upload thread ends, even
        // if the process dies right afterwards.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_UPLOADED, file.absolutePath).commit()
    }

    fun captureReport(
        ctx: Context,
        kind: String,
        userNote: String = "",
        throwable: Throwable? = null,
        threadName: String? = null,
    ): File {
        val dir = File(ctx.filesDir, "crash_reports").apply { mkdirs() }
        val now = System.currentTimeMillis()
        // The name carries the lowercase kind and the capture time in milliseconds; for example,
        // kind CRASH at 1700000000000 gives amni-crash-1700000000000.txt.
        val out = File(dir, "amni-${kind.lowercase()}-$now.txt")
        val dm = ctx.resources.displayMetrics
        // Each subsystem read is wrapped, so a failing component shows up as n/a, idle, null or
        // false in the report instead of aborting the capture.
        val status = runCatching { AaCertStore.status(ctx) }.getOrNull()
        val perf = runCatching { AaPostTls.perfStats.value }.getOrNull()
        val waaState = runCatching { WirelessAaService.state.value }.getOrNull()

        val meta = buildString {
            appendLine("=== AMNI-DRIVE DIAGNOSTIC REPORT (PRIVACY SCRUBBED) ===")
            appendLine("Kind: $kind")
            appendLine("Time: ${Instant.ofEpochMilli(now)}")
            appendLine("Recipient: $SUPPORT_EMAIL")
            appendLine("App: Amni-Drive v1.16.10 (build 115)")
            appendLine("Device: ${Build.MANUFACTURER} ${Build.MODEL} (${Build.PRODUCT}) · Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
            appendLine("PhoneDisplay: ${dm.widthPixels}x${dm.heightPixels} @ ${dm.densityDpi}dpi")
            val audioArmed = runCatching { AaAudioStreamer.armed.value }.getOrDefault(false)
            val audioLive = runCatching { AaAudioStreamer.streaming.value }.getOrDefault(false)
            val shellAngel = runCatching { CarApps.ready.value }.getOrDefault(false)
            val notifMedia = runCatching { MediaSessionBridge.hasAccess(ctx) }.getOrDefault(false)
            appendLine(
                "State: cert=${status?.source ?: "n/a"}(root=${status?.googleRootVerified}) " +
                    "waa=${waaState?.phase ?: "idle"} audioArmed=$audioArmed " +
                    "audioLive=$audioLive shellAngel=$shellAngel " +
                    "notifMedia=$notifMedia",
            )
            if (perf != null) {
                appendLine(
                    "Perf: fps=${perf.videoFps} drops=${perf.videoDrops} unacked=${perf.videoUnacked} " +
                        "avgBytes=${perf.avgFrameBytes} touches=${perf.touches}",
                )
            }
            if (threadName != null) appendLine("Thread: $threadName")
        }

        // Breadcrumbs were scrubbed on entry, which is why this section alone is appended below
        // without another scrub pass.
        val breadcrumbs = synchronized(ring) { ring.joinToString("\n") }
        val stack = throwable?.stackTraceToString() ?: ""
        // This can block for about 2.2 seconds: 1700 ms waiting for logcat plus up to 500 ms for
        // the reader thread.
        val logcat = dumpLogcat(1700)

        val body = buildString {
            append(LogScrubber.scrub(meta))
            if (userNote.isNotBlank()) {
                appendLine("\n=== USER DESCRIPTION ===")
                appendLine(LogScrubber.scrub(userNote.trim()))
            }
            if (stack.isNotBlank()) {
                appendLine("\n=== UNCAUGHT EXCEPTION ===")
                appendLine(LogScrubber.scrub(stack))
            }
            if (breadcrumbs.isNotBlank()) {
                appendLine("\n=== SESSION BREADCRUMBS ===")
                appendLine(breadcrumbs)
            }
            appendLine("\n=== SESSION LOGCAT (SCRUBBED) ===")
            appendLine(LogScrubber.scrub(logcat))
        }
        out.writeText(body)

        // Keep only the 7 newest reports
        dir.listFiles()?.sortedByDescending { it.lastModified() }?.drop(7)?.forEach {
            // A file that fails to delete stays where it is; pruning counts every file in the
            // folder, both crash and manual reports.
            runCatching { it.delete() }
        }
        // Only crashes set the unsent marker, so a manual report never shows up in latestUnsent.
        if (kind == "CRASH") {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_UNSENT, out.absolutePath).commit()
        }
        return out
    }

    /** Builds a compact scrubbed text summary for the gateway. */
    fun buildGatewaySummary(kind: String, throwable: Throwable?, file: File, userNote: String = ""): String {
        // Header line with kind, device model and SDK level, followed by the note cut to 350
        // characters.
        val head = buildString {
            append("[AMNI-DRIVE ")
            append(kind)
            append(" v1.16.10 ")
            append(Build.MANUFACTURER)
            append(" ")
            append(Build.MODEL)
            append(" SDK")
            append(Build.VERSION.SDK_INT)
            appendLine("]")
            if (userNote.isNotBlank()) appendLine("Note: ${userNote.take(350)}")
            if (throwable != null) {
                appendLine("${throwable.javaClass.simpleName}: ${throwable.message?.take(180).orEmpty()}")
                append(throwable.stackTrace.take(7).joinToString("\n") { "at $it" })
            } else {
                // Without a throwable, the first 27 lines of the saved report stand in for the
                // stack, and those lines were already scrubbed at capture.
                val firstLines = file.readText().lineSequence().take(27).joinToString("\n")
                append(firstLines)
            }
        }
        // Scrubbing happens before the 1950-character cut, so an overlong summary loses its tail,
        // which is the stack frames or report lines.
        return LogScrubber.scrub(head).take(1950)
    }

    /**
     * Returns true only for a 2xx status; any exception, including a connect or read timeout after
     * 4.5 seconds, is logged and returns false.
     */
    fun uploadGatewaySummary(summary: String): Boolean = runCatching {
        val c = (URL(gatewayUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 4500
            readTimeout = 4500
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
        }
        c.outputStream.use {
            it.write(
                JSONObject()
                    .put("version", "drv-1.16.10")
                    .put("text", summary.take(1950))
                    .toString()
                    .toByteArray()
            )
        }
        // Reading the status code completes the request and waits for the server's reply.
        val code = c.responseCode
        c.disconnect()
        code in 200..299
    }.onFailure { Log.w("Amni.Diag", "gateway upload failed: ${it.message}") }.getOrDefault(false)

    /** Opens the mail chooser, falling back to a mailto intent. */
    fun emailReport(ctx: Context, file: File, isCrash: Boolean, userNote: String = "") {
        // The marker is cleared first, so the crash prompt is not offered again even if no mail
        // app opens.
        dismissUnsent(ctx)
        val subject = if (isCrash) {
            "Amni-Drive v1.16.10 Crash Log (${Build.MODEL})"
        } else {
            "Amni-Drive v1.16.10 Bug Report (${Build.MODEL})"
        }
        // The file was scrubbed at capture; if it cannot be read, only the intro lines are sent,
        // and at most 12,000 characters of the report are included.
        val scrubbedBody = runCatching { file.readText() }.getOrDefault("")
        val body = buildString {
            if (userNote.isNotBlank()) {
                appendLine(userNote.trim())
                appendLine()
            }
            appendLine("Attached: privacy-scrubbed Amni-Drive session log (${file.name}).")
            appendLine("GPS coordinates, addresses, search queries, tokens, MACs, and personal identifiers were removed automatically.")
            appendLine()
            append(scrubbedBody.take(12_000))
        }
        // When no URI can be made, for example because the file lies outside the provider's
        // configured paths, the mail still goes out with the text body but no attachment.
        val uri: Uri? = runCatching {
            FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
        }.getOrNull()
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_EMAIL, arrayOf(SUPPORT_EMAIL))
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, body)
            if (uri != null) {
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        val opened = runCatching {
            ctx.startActivity(Intent.createChooser(send, "Send log to $SUPPORT_EMAIL").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        }.getOrDefault(false)
        // If starting the chooser throws, a mailto intent is tried instead, with no attachment and
        // the body cut to 7000 characters.
        if (!opened) {
            val mailto = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$SUPPORT_EMAIL")).apply {
                putExtra(Intent.EXTRA_SUBJECT, subject)
                putExtra(Intent.EXTRA_TEXT, body.take(7000))
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            runCatching { ctx.startActivity(mailto) }
        }
    }

    private fun notifyAndOpenCrashUi(ctx: Context, file: File) {
        // NEW_TASK together with CLEAR_TASK starts the crash screen in a fresh task, dropping the
        // activities of the crashing one.
        val open = Intent(ctx, CrashReportActivity::class.java)
            .putExtra("report_path", file.absolutePath)
            .putExtra("is_crash", true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // Creating the channel on every call is allowed; an existing channel with this id keeps
        // its current settings.
        nm?.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "Crash & Bug Reports",
                NotificationManager.IMPORTANCE_HIGH,
            ),
        )
        // Fixed request code 77 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras with the newest report path.
        val pi = PendingIntent.getActivity(
            ctx,
            77,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val n = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setContentTitle("Amni-Drive captured a crash log")
            .setContentText("Tap to send scrubbed report to $SUPPORT_EMAIL")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        runCatching { nm?.notify(NOTIF_ID, n) }
        // The crash screen is also started directly, without waiting for the notification to be
        // tapped; failures here are ignored.
        runCatching {
            ctx.startActivity(open)
        }
    }

    private fun dumpLogcat(timeoutMs: Long): String = runCatching {
        val pid = android.os.Process.myPid().toString()
        // -d dumps the log and exits, -t 420 keeps the last 420 lines, and --pid limits output to
        // this process.
        val p = ProcessBuilder("logcat", "-d", "-t", "420", "--pid=$pid", "-v", "time")
            .redirectErrorStream(true)
            .start()
        val out = StringBuilder()
        // Output is read on a separate thread so a full pipe cannot stall logcat while waitFor
        // enforces the timeout.
        val rd = Thread({
            runCatching {
                p.inputStream.bufferedReader().useLines { lines ->
                    for (ln in lines) synchronized(out) { out.appendLine(ln) }
                }
            }
        }, "amni-logcat-read")
        rd.start()
        p.waitFor(timeoutMs, TimeUnit.MILLISECONDS)
        rd.join(500)
        runCatching { p.destroy() }
        // Whatever was read so far is returned, even if logcat was cut off, and blank output
        // becomes a marker string.
        synchronized(out) { out.toString() }.ifBlank { "logcat empty" }
    }.getOrElse { "logcat unavailable: ${it.message}" }
}
