/*
 * Composes the Ride dashboard by collecting the theme, config, drive state, passenger flag and
 * location into Compose state, then handing those holders to RideDashboardContent under a rescaled
 * density and the theme's palette. Raw location fixes are filtered into a separate state, so the
 * content sees a new fix only when it differs enough from the last one. Side effects start the
 * tracker, load the app list once, clear the passenger confirmation on motion and poll the
 * weather.
 */
package com.lordavex.drive.aa

import android.location.Location
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalDensity
import com.lordavex.drive.AmniDriveApp
import com.lordavex.drive.DriveController
import com.lordavex.drive.config.DriveConfig
import com.lordavex.drive.gate.DriveState
import com.lordavex.drive.launcher.AppEntry
import com.lordavex.drive.ui.AmniDriveTheme
import com.lordavex.drive.ui.CarDensity
import com.lordavex.drive.ui.DrivePage
import com.lordavex.drive.ui.UiTheme
import com.lordavex.drive.ui.rememberPalette
import com.lordavex.drive.weather.WeatherNow
import com.lordavex.drive.weather.WeatherService
import kotlinx.coroutines.delay

/**
 * The Ride dashboard. Scales the surface density by the theme's car UI scale before laying out
 * its content.
 */
@Composable
fun RideDashboard(
    app: AmniDriveApp,
    controller: DriveController,
    initialPage: DrivePage = DrivePage.HOME,
    surfaceDisplayId: Int? = null,
) {
    // The State holders, not just their values, are passed to the content, so the content reads
    // each one itself.
    val themeState = app.themeStore.theme.collectAsState(UiTheme())
    val theme by themeState
    val cfgState = controller.config.collectAsState(DriveConfig())
    val stateState = controller.driveState.collectAsState(DriveState.UNKNOWN)
    val state by stateState
    val passengerState = controller.passengerConfirmed.collectAsState()
    val rawLocation by app.tracker.location.collectAsState()

    // Holds the filtered fix, apart from rawLocation; the first non-null fix is always taken.
    val locationState = remember { mutableStateOf<Location?>(null) }
    var location by locationState
    // Only take a new fix when speed, position, heading or time changed noticeably.
    LaunchedEffect(rawLocation) {
        val now = rawLocation ?: return@LaunchedEffect
        val prev = location
        if (prev == null) { location = now; return@LaunchedEffect }
        // Speeds are converted from m/s to whole mph, so a change in speed only counts once it
        // crosses an mph boundary.
        val mphC = (prev.speed * 2.23694f).toInt(); val mphN = (now.speed * 2.23694f).toInt()
        val moved = prev.distanceTo(now); val h0 = prev.bearing; val h1 = now.bearing
        // Gives the smallest angle between bearings, e.g. 350° to 10°: (10−350+540)%360−180 = 20°.
        val turned = Math.abs(((h1 - h0 + 540f) % 360f) - 180f); val dtMs = now.time - prev.time
        if (mphC != mphN || moved >= 1.5f || turned >= 3f || dtMs >= 1500) location = now
    }
    val appsState = remember { mutableStateOf<List<AppEntry>>(emptyList()) }
    var apps by appsState
    val weatherState = remember { mutableStateOf<WeatherNow?>(null) }
    var weather by weatherState
    val scope = rememberCoroutineScope()

    LaunchedEffect(Unit) { app.tracker.start(); apps = controller.apps() }
    // Runs on each change of drive state and drops any passenger confirmation once the car is
    // moving.
    LaunchedEffect(state) { if (state == DriveState.MOVING) controller.clearPassenger() }
    LaunchedEffect(Unit) {
        while (true) {
            val loc = app.tracker.location.value
            // With a fix, the weather is refreshed every 15 minutes, and a null result keeps the
            // last weather. Without a fix, the loop checks again after 5 seconds.
            if (loc != null) { WeatherService.fetch(loc.latitude, loc.longitude)?.let { weather = it }; delay(15 * 60_000L) }
            else delay(5_000L)
        }
    }

    // Scale dp by the theme's car UI scale, clamped to 0.8..1.4.
    val base = LocalDensity.current
    val uiScale = theme.carUiScale.coerceIn(0.80f, 1.40f)
    // For example, a base density of 2.0 with a scale of 1.2 lays out at 2.4.
    CompositionLocalProvider(LocalDensity provides CarDensity(base.density * uiScale, 1f)) {
        AmniDriveTheme(rememberPalette(theme)) {
            // The dashboard itself, with the ride's state and the car-surface callbacks.
            RideDashboardContent(
                app, initialPage, surfaceDisplayId, appsState, cfgState, stateState,
                passengerState, themeState, locationState, weatherState, controller, scope,
            )()
        }
    }
}
