package com.lordavex.drive.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.ActivityCompat
import com.lordavex.drive.config.ConfigStore
import com.lordavex.drive.config.DriveConfig
import com.lordavex.drive.launcher.CarEngine
import com.lordavex.drive.map.LocationTracker
import com.lordavex.drive.voice.VoiceSearch
import com.lordavex.drive.wire.AaAudioStreamer
import com.lordavex.drive.wire.AaCertStore
import com.lordavex.drive.wire.WirelessAaProto
import com.lordavex.drive.wire.WirelessAaService
import kotlinx.coroutines.launch

/** AMNI WIRE page: car readiness, web sign-ins, phone certificate, wireless AA, audio bridge, path. */
@Composable
fun WirePane() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val store = remember { ConfigStore(ctx.applicationContext) }
    val cfg by store.config.collectAsState(initial = DriveConfig())
    val open = { i: Intent -> runCatching { ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }; Unit }
    val perm = { perms: Array<String> ->
        val a = ctx as? android.app.Activity
        if (a != null) ActivityCompat.requestPermissions(a, perms, 7)
        else open(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${ctx.packageName}")))
    }

    PaneHeader("Car readiness")
    val locOn = LocationTracker.hasLocationPermission(ctx)
    PaneInfo("Location", if (locOn) "Granted. Maps and routing are ready." else "Not granted yet. Maps and turn-by-turn need it.", locOn)
    if (!locOn) PaneButton("Grant location", "For maps and routing.", "GRANT") {
        perm(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
    }
    val over = Settings.canDrawOverlays(ctx)
    PaneInfo(
        "Open apps from the car",
        if (over) "Allowed. The dash can wake music and apps."
        else "Allow 'Display over other apps' so the car screen can open music and apps while the phone is locked.",
        over,
    )
    if (!over) PaneButton("Allow display over other apps", "", "ALLOW") {
        open(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${ctx.packageName}")))
    }
    val step by CarEngine.step.collectAsState()
    val eng = step == CarEngine.Step.RUNNING
    PaneButton("Car app engine", (if (eng) "ON. " else "OFF. ") + step.hint, step.button) { CarEngine.tap(ctx) }
    val mic = VoiceSearch.hasMicPermission(ctx)
    PaneInfo(
        "Car voice",
        if (mic && VoiceSearch.available(ctx)) "Ready. Tap the mic on the car screen to speak."
        else if (mic) "Microphone allowed, but no speech service was found."
        else "Needs microphone permission once on the phone.",
        mic,
    )
    if (!mic) PaneButton("Grant microphone", "", "GRANT") { perm(arrayOf(Manifest.permission.RECORD_AUDIO)) }

    PaneHeader("Car web sign-ins")
    PaneNote("Sign in once on the phone with your keyboard and autofill. The car's media box shares the same sign-in.")
    PaneChoice("Sign in to", WebAppEntry.CATALOG.map { it.label }, -1) { i ->
        openWebLogin(ctx, WebAppEntry.CATALOG[i])
    }

    PaneHeader("Phone certificate (factory head units)")
    val cert = AaCertStore.status(ctx)
    val auth = AaCertStore.lastAuthStatus ?: 0
    PaneInfo(
        "Certificate",
        (if (cert.source == "DOWNLOADED" || cert.source == "IMPORTED") {
            "${cert.source}, valid until ${cert.expiryLabel()}, Google root " +
                (if (cert.googleRootVerified) "verified" else "not verified") + if (cert.expired) " (EXPIRED)" else ""
        } else "Built-in fallback. Factory head units usually need the Android Auto certificate.") +
            if (auth != 0) ". Last car refusal: status $auth." else "",
        cert.googleRootVerified && !cert.expired && auth == 0,
    )
    PaneButton("Download certificate", "Downloads it and checks it against Google's root.", "DOWNLOAD") { AaCertStore.download(ctx) }
    if (cert.source != "FALLBACK") PaneButton("Clear certificate", "Go back to the built-in fallback.", "CLEAR") { AaCertStore.clear(ctx) }

    PaneHeader("Wireless Android Auto")
    val wl by WirelessAaService.state.collectAsState()
    PaneInfo("Status: ${wl.phase}", (if (wl.ssid.isNotBlank()) "Wi-Fi: ${wl.ssid}. " else "") + wl.lastLog, wl.running)
    PaneButton(
        if (wl.running) "Stop wireless Android Auto" else "Start wireless Android Auto",
        "Bluetooth plus Wi-Fi port 5277.", if (wl.running) "STOP" else "START",
    ) { if (WirelessAaService.state.value.running) WirelessAaService.stop(ctx) else WirelessAaService.start(ctx) }
    // The head unit's host:port; a missing or unreadable port is 5277.
    var addr by remember { mutableStateOf("192.168.43.1:5277") }
    val p = LocalAmni.current
    BasicTextField(
        addr, { addr = it }, singleLine = true,
        textStyle = TextStyle(color = p.ink, fontSize = 13.sp, fontFamily = FontFamily.Monospace),
        cursorBrush = SolidColor(p.acc),
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(p.panel2)
            .border(1.dp, p.line, RoundedCornerShape(12.dp)).padding(12.dp),
    )
    PaneButton("Connect over Wi-Fi", "To the head unit's host:port above.", "CONNECT") {
        WirelessAaService.connectTcp(ctx, addr.substringBeforeLast(':').trim(), addr.substringAfterLast(':', "").trim().toIntOrNull() ?: WirelessAaProto.DEFAULT_TCP_PORT)
    }

    PaneHeader("Car speaker audio over USB / Wi-Fi")
    val armed by AaAudioStreamer.armed.collectAsState()
    val streaming by AaAudioStreamer.streaming.collectAsState()
    PaneInfo(
        "Audio bridge",
        when {
            streaming -> "Playing through the car speakers now."
            armed -> "On. Music and navigation play through the car's USB or Wi-Fi audio."
            else -> "Optional. Needed for cars that mute Bluetooth when Android Auto connects."
        },
        armed,
    )
    PaneToggle("Audio bridge", "", armed) { on -> AaAudioStreamer.setArmed(ctx, on) }

    PaneHeader("Connection path")
    PaneNote("AUTO (default): uses Amni-Drive's own USB link when Android Auto isn't projecting, or rides Android Auto when it is. OWN: always take the USB link directly.")
    val paths = listOf("AUTO" to DriveConfig.PATH_AUTO, "RIDE (A)" to DriveConfig.PATH_RIDE, "OWN (B)" to DriveConfig.PATH_OWN)
    PaneChoice("Mode", paths.map { it.first }, paths.indexOfFirst { it.second == cfg.aaPathMode }) { i ->
        scope.launch { store.setAaPathMode(paths[i].second) }
    }
}
