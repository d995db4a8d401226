package com.lordavex.drive

import android.view.View
import androidx.compose.runtime.MutableState
import com.lordavex.drive.launcher.AppEntry
import com.lordavex.drive.link.LinkHost
import com.lordavex.drive.weather.WeatherNow
import com.lordavex.drive.weather.WeatherService
import kotlinx.coroutines.delay

/**
 * Central-host session (runs from the composition coroutine):
 *
 *  1. load the app list for the launcher grid;
 *  2. start location tracking;
 *  3. start the link host with status and client callbacks, capturing
 *     the activity's content view;
 *  4. advertise the host through discovery;
 *  5. refresh the weather every 15 minutes once a location fix exists.
 */
suspend fun hostSession(
    controller: DriveController,
    app: AmniDriveApp,
    activity: LinkActivity,
    appsState: MutableState<List<AppEntry>>,
    statusState: MutableState<String>,
    linkedState: MutableState<Boolean>,
    weatherState: MutableState<WeatherNow?>,
) {
    LinkActivity.setHostApps(appsState, controller.apps())
    app.tracker.start()
    // Callbacks are set before start, so events raised during start are not missed.
    val host = LinkHost().apply {
        setStatus { s -> activity.runOnUiThread { LinkActivity.setHostStatus(statusState, s) } }
        setOnClient { c -> activity.runOnUiThread { LinkActivity.setHostLinked(linkedState, c) } }
    }
    // The content view is looked up when the host calls this lambda, not now.
    host.start { activity.window.decorView.findViewById<View>(android.R.id.content) }
    // Kept on the activity so HostDisposableResult can stop it on dispose.
    activity.host = host
    // Advertise the host so clients can discover it.
    activity.discovery?.advertise { s ->
        activity.runOnUiThread { LinkActivity.setHostStatus(statusState, s) }
    }
    // 15-min weather refresh. Waits for a location fix (polling every 5 s);
    // a failed fetch (null) leaves the last WeatherNow standing.
    while (true) {
        val fix = app.tracker.location.value
        if (fix == null) { delay(5_000); continue }
        val now = WeatherService.fetch(fix.latitude, fix.longitude)
        if (now != null) LinkActivity.setHostWeather(weatherState, now)
        // The loop ends only when the coroutine is cancelled.
        delay(900_000)
    }
}
