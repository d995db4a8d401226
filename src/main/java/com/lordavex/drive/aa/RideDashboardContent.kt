package com.lordavex.drive.aa

import android.location.Location
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lordavex.drive.AmniDriveApp
import com.lordavex.drive.DriveController
import com.lordavex.drive.config.DriveConfig
import com.lordavex.drive.gate.DriveState
import com.lordavex.drive.launcher.AppEntry
import com.lordavex.drive.ui.DrivePage
import com.lordavex.drive.ui.UiTheme
import com.lordavex.drive.weather.WeatherNow
import kotlinx.coroutines.CoroutineScope

/**
 * Ride-mode dashboard content. Reads the current ride state and wires the
 * dashboard's launch, gate and passenger callbacks to the controller and its
 * weather and layout callbacks to the theme store.
 */
internal class RideDashboardContent(
    private val app: AmniDriveApp,
    private val initialPage: DrivePage,
    private val surfaceDisplayId: Int?,
    private val appsState: MutableState<List<AppEntry>>,
    private val cfgState: State<DriveConfig>,
    private val stateState: State<DriveState>,
    private val passengerState: State<Boolean>,
    private val themeState: State<UiTheme>,
    private val locationState: MutableState<Location?>,
    private val weatherState: MutableState<WeatherNow?>,
    private val controller: DriveController,
    private val scope: CoroutineScope,
) {
    /**
     * Reading each State's value here subscribes this composition to it, so a change to any of the
     * apps, config, ride state, passenger flag, theme, location or weather redraws the dashboard
     * with the new values. Being an operator invoke, an instance is called like a composable
     * function.
     */
    @Composable
    operator fun invoke() {
        // The callbacks read the state and config values when they run, not when they are
        // composed. A tap therefore uses the latest ride state, passenger flag and config. Each
        // store write is launched in the given scope, so the callback returns at once and does not
        // wait for the write to finish. Launches and the passenger confirmation run straight on
        // the controller, and the target display is null whenever no surface display id was given;
        // the tutorial, settings and rear launches do nothing on the car surface.
        com.lordavex.drive.ui.Dashboard(
            apps = appsState.value,
            cfg = cfgState.value,
            state = stateState.value,
            passenger = passengerState.value,
            theme = themeState.value,
            location = locationState.value,
            weather = weatherState.value,
            tileStore = app.tileStore,
            reportStore = app.reportStore,
            // On the car surface launches go into the surface, never to a rear display.
            rearAvailable = false,
            onLaunch = { entry ->
                controller.onLaunch(entry, cfgState.value, stateState.value, controller.passengerConfirmed.value, surfaceDisplayId)
            },
            onConfirmPassenger = ConfirmPassengerClick(controller),
            onToggleGate = GateToggle(scope, cfgState, controller),
            onToggleWeather = WeatherToggled(scope, app),
            onOpenTutorial = NoOpClick,
            onOpenSettings = NoOpClick,
            onLaunchRear = NoOpRearLaunch,
            onLayoutChange = TileLayoutChanged(scope, app),
            initialPage = initialPage,
            displayId = surfaceDisplayId,
        )
    }
}
