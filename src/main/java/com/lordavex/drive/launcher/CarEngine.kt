package com.lordavex.drive.launcher

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The car-app engine: the shell helper that [CarApps] talks to, which launches real apps onto the car
 * panels' displays and feeds them touches and keys. It runs as the shell user, started through Shizuku
 * (or by hand over adb); this object tracks which step the user is at, says what the step's button does,
 * and watches [CarApps.ready] until the helper answers.
 */
object CarEngine {

    private const val TAG = "Amni.Engine"
    private const val SHIZUKU = "moe.shizuku.privileged.api"
    // How long a start keeps probing for the helper before falling back to the previous step.
    private const val START_WINDOW_MS = 30_000L
    private const val PROBE_EVERY_MS = 1_000L

    /** Where the engine stands, with the settings row's hint and button texts. */
    enum class Step(val hint: String, val button: String) {
        NO_SHIZUKU("Install Shizuku to let the car screen open your apps.", "GET SHIZUKU"),
        OFF("Start Shizuku, then tap START to run the engine.", "START"),
        STARTING("Starting the engine. Waiting for it to answer.", "CHECK"),
        RUNNING("Apps open inside the car panels.", "CHECK"),
    }

    private val _step = MutableStateFlow(Step.OFF)
    val step: StateFlow<Step> = _step

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var app: Context? = null
    private var watch: Job? = null
    @Volatile private var starting = false

    /** The step for what is known: the helper answers, a start is under way, Shizuku is installed. */
    internal fun stepFor(ready: Boolean, starting: Boolean, shizuku: Boolean): Step = when {
        ready -> Step.RUNNING
        starting -> Step.STARTING
        !shizuku -> Step.NO_SHIZUKU
        else -> Step.OFF
    }

    /** Keep the application context and follow the helper link from now on. */
    fun init(ctx: Context) {
        app = ctx.applicationContext
        if (watch == null) watch = scope.launch {
            CarApps.ready.collect { ready ->
                if (ready) starting = false
                app?.let { publish(it) }
            }
        }
        refresh(ctx)
    }

    /** Re-probe the helper and re-derive the step. */
    fun refresh(ctx: Context) {
        if (app == null) app = ctx.applicationContext
        CarApps.probe()
        publish(ctx)
    }

    /** The settings row's button: does what the current step asks. */
    fun tap(ctx: Context) {
        when (step.value) {
            Step.NO_SHIZUKU -> open(ctx, Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$SHIZUKU")))
            Step.OFF -> turnOn(ctx)
            Step.STARTING, Step.RUNNING -> refresh(ctx)
        }
    }

    /** Bring the engine up: open Shizuku, where the helper is started, and wait for it to answer. */
    fun turnOn(ctx: Context) {
        refresh(ctx)
        if (step.value == Step.RUNNING) return
        if (!shizukuInstalled(ctx)) { tap(ctx); return }
        ctx.packageManager.getLaunchIntentForPackage(SHIZUKU)?.let { open(ctx, it) }
        await()
    }

    /** Quietly look for the helper when an app is opened for the car; no screen is shown. */
    fun autoStart() {
        val a = app ?: return
        if (step.value == Step.RUNNING) return
        refresh(a)
        await()
    }

    // Probe every second for the start window; the step shows STARTING until the helper answers or the window ends.
    private fun await() {
        if (starting) return
        starting = true
        app?.let { publish(it) }
        scope.launch {
            var waited = 0L
            while (!CarApps.ready.value && waited < START_WINDOW_MS) {
                CarApps.probe(); delay(PROBE_EVERY_MS); waited += PROBE_EVERY_MS
            }
            starting = false
            app?.let { publish(it) }
            Log.i(TAG, "engine ${step.value}")
        }
    }

    // Reads the link and the start flag when it writes, under one lock, so a late writer can't
    // publish a step derived from values that changed meanwhile.
    @Synchronized private fun publish(ctx: Context) {
        _step.value = stepFor(CarApps.ready.value, starting, shizukuInstalled(ctx))
    }

    private fun shizukuInstalled(ctx: Context): Boolean =
        runCatching { ctx.packageManager.getPackageInfo(SHIZUKU, 0); true }.getOrDefault(false)

    private fun open(ctx: Context, i: Intent) {
        runCatching { ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            .onFailure { Log.w(TAG, "open failed: ${it.message}") }
    }
}
