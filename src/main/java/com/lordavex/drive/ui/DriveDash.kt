/*
 * Builds the home dash screen from the latest location fix: a greeting for the time of day, a grid
 * of panels laid out from a spec, and a row of buttons. DriveDash picks the spec from the theme
 * and from the shape of the free area. DashSlots hands each slot to the lambda, which maps it to
 * SpeedPanel, MapPanel or MediaPanel along with that slot's padding. The speed and map panels only
 * read the Location passed down, so a new fix recomposes them. The media panel follows
 * MediaSessionBridge.nowPlaying and sends transport commands back through the same bridge.
 */
package com.lordavex.drive.ui

import android.location.Location
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material.icons.rounded.Map
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.lordavex.drive.media.MediaSessionBridge
import com.lordavex.drive.profile.UserProfile
import java.util.Calendar
import kotlin.math.roundToInt

/**
 * The home dash: a greeting by the hour, with the driver's name ([UserProfile]) when set; the theme's
 * layout spec (dashSpec) drawn by DashSlots with a speed, map and media panel; and a row of buttons
 * for the apps surface, settings and the walkthrough.
 */
@Composable
fun DriveDash(
    loc: Location?,
    onLaunchApps: () -> Unit,
    onLaunchSettings: () -> Unit,
    onShowOnboarding: () -> Unit,
) {
    // The theme comes from a composition local, so a theme change recomposes the dash and runs
    // dashSpec again with the new theme.
    val theme = LocalDashLook.current.t
    val ctx = LocalContext.current
    // Runs the load once while DriveDash stays in the composition; the returned value is not kept,
    // and the name is read from UserProfile.name below.
    remember { UserProfile.load(ctx) }
    // Delegated read of a Compose State, so a name changed elsewhere recomposes the greeting
    // without another load.
    val name by UserProfile.name
    // Read from the device clock in the default time zone on each recomposition, giving a value
    // from 0 to 23.
    val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    Column(
        Modifier.fillMaxSize().background(Dash.bg).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Hours 0–11 give morning, 12–17 afternoon and 18–23 evening, so hour 17 gives "Good
        // afternoon". A blank or whitespace-only name adds nothing; otherwise the name follows a
        // comma with its surrounding spaces removed.
        Text("Good " + (if (hour < 12) "morning" else if (hour < 18) "afternoon" else "evening") +
            (if (name.isBlank()) "" else ", ${name.trim()}"),
            color = Dash.ink, fontFamily = Dash.sans, fontWeight = FontWeight.SemiBold, fontSize = 20.sp)
        // weight(1f) gives the panel area all the height left after the greeting and the button
        // row, and BoxWithConstraints exposes that area's size to the spec choice.
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            // Equal sides count as wide: a 600×400 dp area is wide, and a 400×600 dp area is not.
            val spec = dashSpec(theme, wide = maxWidth >= maxHeight)
            // The middle lambda argument is ignored; each panel receives only its slot's padding.
            DashSlots(spec, Modifier.fillMaxSize()) { slot, _, pad ->
                when (slot) {
                    Slot.SPEED -> SpeedPanel(loc, pad)
                    Slot.MAP -> MapPanel(loc, pad)
                    Slot.MEDIA -> MediaPanel(pad)
                }
            }
        }
        // Three equal weights split the row width evenly; only Apps is drawn as the primary
        // button.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            DashButton("Apps", Modifier.weight(1f), primary = true, icon = Icons.Rounded.Apps, onClick = onLaunchApps)
            DashButton("Settings", Modifier.weight(1f), icon = Icons.Rounded.Settings, onClick = onLaunchSettings)
            DashButton("Setup", Modifier.weight(1f), icon = Icons.Rounded.Tune, onClick = onShowOnboarding)
        }
    }
}

/** Speed in the unit Dash.metric picks, and the heading when one is known. */
@Composable
private fun BoxScope.SpeedPanel(loc: Location?, pad: PaddingValues) {
    val ctx = LocalContext.current
    // True selects km/h and false mph; the same flag picks the unit label below.
    val metric = Dash.metric(ctx)
    // With no fix, or a fix that carries no speed, the panel shows 0 instead of hiding the number.
    val mps = if (loc?.hasSpeed() == true) loc.speed else 0f
    // Location speed is in metres per second; 3.6 converts it to km/h and 2.2369363 to mph, then
    // the result is rounded to a whole number. For example, 25 m/s shows as 90 km/h or 56 mph
    // (55.92 rounded).
    val speed = (mps * if (metric) 3.6f else 2.2369363f).roundToInt()
    // The fix's own bearing wins; otherwise Dash.heading supplies one, and when that is null the
    // heading line is left out.
    val heading = if (loc?.hasBearing() == true) loc.bearing else Dash.heading(ctx)
    Column(Modifier.align(Alignment.Center).padding(pad), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("$speed", color = Dash.ink, fontFamily = Dash.sans, fontWeight = FontWeight.Bold, fontSize = 44.sp)
        Text(if (metric) "km/h" else "mph", color = Dash.soft, fontFamily = Dash.sans, fontSize = 14.sp)
        // Rounded to whole degrees, so a bearing of 271.6 shows as 272°.
        if (heading != null) Text("${heading.roundToInt()}°", color = Dash.soft, fontFamily = Dash.sans, fontSize = 14.sp)
    }
}

/** Where the car is, and a button that opens Amni-Map (or installs it). */
@Composable
private fun BoxScope.MapPanel(loc: Location?, pad: PaddingValues) {
    val ctx = LocalContext.current
    // This scope belongs to the panel's place in the composition and is handed to
    // openOrInstallAmniMap; it is cancelled when the panel leaves the composition.
    val scope = rememberCoroutineScope()
    Column(Modifier.align(Alignment.Center).padding(pad), horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Latitude and longitude are shown to five decimal places, using the default locale's
        // number format.
        Text(
            if (loc == null) "Waiting for location" else "%.5f, %.5f".format(loc.latitude, loc.longitude),
            color = Dash.ink, fontFamily = Dash.sans, fontSize = 16.sp,
        )
        DashButton("Amni-Map", icon = Icons.Rounded.Map) { openOrInstallAmniMap(ctx, scope) }
    }
}

/** What is playing, with transport controls and push-to-talk song search. */
@Composable
private fun BoxScope.MediaPanel(pad: PaddingValues) {
    val ctx = LocalContext.current
    // collectAsState with no initial value needs a StateFlow. A null value means no session is
    // known, and each new value recomposes the panel.
    val np by MediaSessionBridge.nowPlaying.collectAsState()
    // On showing and on every return, so access granted meanwhile (as in the walkthrough) starts the bridge.
    LifecycleResumeEffect(Unit) { MediaSessionBridge.ensureStarted(ctx); onPauseOrDispose { } }
    // Holds the text from push-to-talk search, which replaces the title line while it is non-null.
    // It survives recomposition but is lost when the panel leaves the composition.
    var voice by remember { mutableStateOf<String?>(null) }
    Column(Modifier.align(Alignment.Center).padding(pad), horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Fallback order is the voice text, then a non-empty title, then "Nothing playing"; an
        // empty title counts as missing.
        Text(voice ?: np?.title?.ifEmpty { null } ?: "Nothing playing", color = Dash.ink, fontFamily = Dash.sans,
            fontWeight = FontWeight.SemiBold, fontSize = 18.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // An empty artist falls back to the app's label; with no session there is no second line.
        np?.let { Text(it.artist.ifEmpty { it.appLabel }, color = Dash.soft, fontFamily = Dash.sans, fontSize = 14.sp, maxLines = 1) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Passes the current session's package, or null when no session is known.
            DashButton("", icon = Icons.Rounded.SkipPrevious, tag = "media_prev") { MediaSessionBridge.prev(np?.pkg) }
            // With a session, the toggle targets that session's package; with none, the bridge's
            // package-less playPause is called.
            DashButton("", icon = if (np?.playing == true) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                tag = "media_play") { np?.let { MediaSessionBridge.playPausePackage(it.pkg) } ?: MediaSessionBridge.playPause() }
            DashButton("", icon = Icons.Rounded.SkipNext, tag = "media_next") { MediaSessionBridge.next(np?.pkg) }
            // voicePlay reports its text back through this lambda, which stores it in voice and so
            // replaces the title line.
            DashButton("", icon = Icons.Rounded.Mic, tag = "media_voice") { voicePlay(ctx) { voice = it } }
        }
    }
}
